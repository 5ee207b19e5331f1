/*
 * Sort key negating isHead, so under ascending order department heads (false) come before other
 * members.
 */
package app.helm.team

private val NonHeadKey = fun(it: DeptMember): Comparable<*>? { return !it.isHead }
