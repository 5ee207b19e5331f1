/*
 * Maps a JObj to an Event, reading each field from its snake_case key; start_at and end_at become
 * startAt and endAt, and cancelled is read as a boolean.
 */
package app.helm.team

private val EventJson = fun(it: JObj): Event {
    return Event(
        id = it.long("id"),
        orgId = it.long("org_id"),
        ownerId = it.long("owner_id"),
        creatorId = it.long("creator_id"),
        title = it.str("title"),
        place = it.str("place"),
        notes = it.str("notes"),
        startAt = it.long("start_at"),
        endAt = it.long("end_at"),
        cancelled = it.bool("cancelled"),
        created = it.long("created"),
    )
}
