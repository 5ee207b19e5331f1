package app.helm.core

/** A task in the unified work queue. */
data class Task(
    val id: String = newId(),
    val title: String,
    val dueAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val done: Boolean = false,
    val source: String = "voice",      // where the task came from, e.g. voice, meeting or followup
    val person: String = "",           // attached person, if any
    val postponed: Int = 0,            // how many times it slipped (avoidance signal)
    val repeatWeekly: Boolean = false,
)
