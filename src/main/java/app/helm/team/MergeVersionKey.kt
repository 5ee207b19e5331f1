/*
 * Sort key giving a message's ver; ascending order puts smaller values first.
 */
package app.helm.team

private val MergeVersionKey = fun(it: Msg): Comparable<*>? { return it.ver }
