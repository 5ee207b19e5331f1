package app.helm.team

/** A project within an org. */
data class Project(
    val id: Long,
    val orgId: Long,
    val name: String,
    val deleted: Boolean,
)
