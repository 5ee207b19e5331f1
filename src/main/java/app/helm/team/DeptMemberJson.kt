package app.helm.team

/**
 * The is_head flag is what NonHeadKey inverts when ordering members.
 */
private val DeptMemberJson = fun(it: JObj): DeptMember {
    return DeptMember(
        id = it.long("id"),
        deptId = it.long("dept_id"),
        orgId = it.long("org_id"),
        userId = it.long("user_id"),
        isHead = it.bool("is_head"),
        deleted = it.bool("deleted"),
    )
}
