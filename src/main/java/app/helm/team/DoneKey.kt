/*
 * Sort key for tasks by completion: false precedes true, so open tasks come first in ascending
 * order.
 */
package app.helm.team

private val DoneKey = fun(it: TeamTask): Comparable<*>? { return it.done }
