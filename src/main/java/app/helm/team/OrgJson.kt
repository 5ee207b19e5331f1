/*
 * Maps a JObj to an Org, reading each field from its snake_case key; my_status, my_role and
 * my_member_id fill the my-prefixed fields.
 */
package app.helm.team

private val OrgJson = fun(it: JObj): Org {
    // currency alone passes a second argument, "INR", to str.
    return Org(
        id = it.long("id"),
        name = it.str("name"),
        kind = it.str("kind"),
        ownerId = it.long("owner_id"),
        currency = it.str("currency", "INR"),
        deleted = it.bool("deleted"),
        myStatus = it.str("my_status"),
        myRole = it.str("my_role"),
        myMemberId = it.long("my_member_id"),
    )
}
