package app.helm.team

/** A notification. */
data class Notif(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String,
    val refType: String,
    val refId: Long,
    val actorId: Long,
    val created: Long,
    val seen: Boolean,
)
