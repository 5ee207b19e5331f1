/*
 * Maps a JObj to a Project from its id, org_id, name and deleted keys.
 */
package app.helm.team

private val ProjectJson = fun(it: JObj): Project {
    return Project(
        id = it.long("id"),
        orgId = it.long("org_id"),
        name = it.str("name"),
        deleted = it.bool("deleted"),
    )
}
