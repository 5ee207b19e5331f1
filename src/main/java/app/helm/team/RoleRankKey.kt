/*
 * Sort key ordering members by the value TeamState.roleRank returns for their role string.
 */
package app.helm.team

private val RoleRankKey = fun(it: Member): Comparable<*>? { return TeamState.roleRank(it.role) }
