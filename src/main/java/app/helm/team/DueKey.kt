package app.helm.team

// Tasks without a due date sort last.
private val DueKey = fun(it: TeamTask): Comparable<*>? { return if (it.dueAt == 0L) Long.MAX_VALUE else it.dueAt }
