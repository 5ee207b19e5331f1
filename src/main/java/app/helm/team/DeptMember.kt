/*
 * Immutable record linking a userId to a deptId and orgId; isHead and deleted are flags.
 */
package app.helm.team

data class DeptMember(val id: Long, val deptId: Long, val orgId: Long, val userId: Long, val isHead: Boolean, val deleted: Boolean)
