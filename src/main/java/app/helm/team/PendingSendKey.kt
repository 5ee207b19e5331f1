/*
 * Sort key true for the "sending" or "failed" state, so ascending order puts unsent messages after
 * the rest.
 */
package app.helm.team

private val PendingSendKey = fun(it: Msg): Comparable<*>? { return it.state == "sending" || it.state == "failed" }
