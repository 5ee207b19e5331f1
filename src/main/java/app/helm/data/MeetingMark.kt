package app.helm.data

/** A moment marked during a meeting, with its kind, text and time. */
data class MeetingMark(
    val kind: String,
    val text: String,
    val at: Long = System.currentTimeMillis(),
)
