/*
 * Sort key that is true only when a message's state is "failed", so ascending order puts failed
 * messages last.
 */
package app.helm.team

private val FromJsonFailedKey = fun(it: Msg): Comparable<*>? { return it.state == "failed" }
