/*
 * Sort key taking a message's ver, so ascending order runs from smaller to larger ver.
 */
package app.helm.team

private val FromJsonVersionKey = fun(it: Msg): Comparable<*>? { return it.ver }
