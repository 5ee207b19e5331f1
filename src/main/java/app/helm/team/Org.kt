package app.helm.team

/** An org as seen by the current viewer. */
data class Org(
    val id: Long,
    val name: String,
    val kind: String,
    val ownerId: Long,
    val currency: String,
    val deleted: Boolean,
    /** This viewer's membership state */
    val myStatus: String,
    /** This viewer's role in the org */
    val myRole: String,
    /** This viewer's member id */
    val myMemberId: Long,
)
