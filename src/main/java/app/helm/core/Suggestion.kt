package app.helm.core

/** One ranked "do this now" item; [taskId] is set when it stands for a task. */
data class Suggestion(val title: String, val reason: String, val taskId: String? = null, val score: Int = 0)
