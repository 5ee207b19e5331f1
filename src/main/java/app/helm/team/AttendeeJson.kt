/*
 * Maps a JObj to an Attendee, one snake_case key per field.
 */
package app.helm.team

private val AttendeeJson = fun(it: JObj): Attendee {
    return Attendee(
        id = it.long("id"),
        eventId = it.long("event_id"),
        userId = it.long("user_id"),
        status = it.str("status"),
    )
}
