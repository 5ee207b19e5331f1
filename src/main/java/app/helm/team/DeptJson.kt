/*
 * Maps a JObj to a Dept, reading each field from its snake_case key.
 */
package app.helm.team

private val DeptJson = fun(it: JObj): Dept {
    return Dept(
        id = it.long("id"),
        orgId = it.long("org_id"),
        projectId = it.long("project_id"),
        name = it.str("name"),
        deleted = it.bool("deleted"),
    )
}
