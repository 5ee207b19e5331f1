package app.helm.team

/** A user's attendance status for an event. */
data class Attendee(val id: Long, val eventId: Long, val userId: Long, val status: String)
