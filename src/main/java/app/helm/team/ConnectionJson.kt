/*
 * Maps a JObj to a Connection, reading each field from its snake_case key; the two sides' flags
 * ok_a and ok_b are read as separate booleans.
 */
package app.helm.team

private val ConnectionJson = fun(it: JObj): Connection {
    return Connection(
        id = it.long("id"),
        aId = it.long("a_id"),
        bId = it.long("b_id"),
        okA = it.bool("ok_a"),
        okB = it.bool("ok_b"),
        status = it.str("status"),
        requestedBy = it.long("requested_by"),
        introducedBy = it.long("introduced_by"),
        note = it.str("note"),
        created = it.long("created"),
    )
}
