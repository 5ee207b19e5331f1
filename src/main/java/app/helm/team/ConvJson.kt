/*
 * Maps a JObj to a Conv, reading each field from its snake_case key.
 */
package app.helm.team

private val ConvJson = fun(it: JObj): Conv {
    // The left field is read from the left_chat key, so its JSON name differs from the property
    // name.
    return Conv(
        id = it.long("id"),
        kind = it.str("kind"),
        title = it.str("title"),
        orgId = it.long("org_id"),
        refType = it.str("ref_type"),
        refId = it.long("ref_id"),
        createdBy = it.long("created_by"),
        created = it.long("created"),
        deleted = it.bool("deleted"),
        left = it.bool("left_chat"),
        readVer = it.long("read_ver"),
        muted = it.bool("muted"),
        joined = it.long("joined"),
    )
}
