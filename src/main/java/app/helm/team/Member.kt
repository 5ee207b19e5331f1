package app.helm.team

/** One person's membership row in an org: role, title, status and delegation. */
data class Member(val id: Long, val orgId: Long, val userId: Long, val role: String, val title: String,
                  val status: String, val canApprove: Boolean, val paFor: Long, val invitedBy: Long)
