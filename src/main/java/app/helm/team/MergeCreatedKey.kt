/*
 * Sort key giving a message's created value; ascending order puts smaller values first.
 */
package app.helm.team

private val MergeCreatedKey = fun(it: Msg): Comparable<*>? { return it.created }
