package app.helm.team

/** A task set inside an org. A dueAt or doneAt of 0 means none. */
data class TeamTask(val id: Long, val orgId: Long, val creatorId: Long, val assigneeId: Long, val title: String,
                    val notes: String, val dueAt: Long, val done: Boolean, val doneAt: Long, val deleted: Boolean,
                    val created: Long)
