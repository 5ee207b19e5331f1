/*
 * Maps a JObj to a Member, reading each field from its snake_case key; can_approve becomes a
 * boolean, and pa_for and invited_by are read as longs.
 */
package app.helm.team

private val MemberJson = fun(it: JObj): Member {
    return Member(
        id = it.long("id"),
        orgId = it.long("org_id"),
        userId = it.long("user_id"),
        role = it.str("role"),
        title = it.str("title"),
        status = it.str("status"),
        canApprove = it.bool("can_approve"),
        paFor = it.long("pa_for"),
        invitedBy = it.long("invited_by"),
    )
}
