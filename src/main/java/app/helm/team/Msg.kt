package app.helm.team

/** A message in a conversation. */
data class Msg(
    val id: Long,
    val convId: Long,
    val senderId: Long,
    val clientId: String,
    val created: Long,
    val ver: Long,
    val priority: Boolean,
    val text: String,
    val state: String = "ok",
)
