/*
 * Maps a JObj to a TeamTask, reading each field from its snake_case key; due_at, done_at and
 * created are read as longs, while done and deleted are booleans.
 */
package app.helm.team

private val TeamTaskJson = fun(it: JObj): TeamTask {
    return TeamTask(
        id = it.long("id"),
        orgId = it.long("org_id"),
        creatorId = it.long("creator_id"),
        assigneeId = it.long("assignee_id"),
        title = it.str("title"),
        notes = it.str("notes"),
        dueAt = it.long("due_at"),
        done = it.bool("done"),
        doneAt = it.long("done_at"),
        deleted = it.bool("deleted"),
        created = it.long("created"),
    )
}
