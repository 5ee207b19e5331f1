package app.helm.data

/** A meeting in progress: its title, start time, transcript lines and marked moments. */
data class MeetingSession(
    val title: String,
    val startedAt: Long = System.currentTimeMillis(),
    val transcript: List<String> = emptyList(),
    val marks: List<MeetingMark> = emptyList(),
    val calendarEventId: String = "",   // "" when there is no calendar event
)
