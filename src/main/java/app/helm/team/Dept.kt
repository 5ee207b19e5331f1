/*
 * Immutable Dept record tied to one orgId and projectId, with a deleted flag.
 */
package app.helm.team

data class Dept(val id: Long, val orgId: Long, val projectId: Long, val name: String, val deleted: Boolean)
