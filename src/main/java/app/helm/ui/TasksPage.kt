package app.helm.ui

import android.widget.FrameLayout
import app.helm.MainActivity
import app.helm.R
import app.helm.core.Human
import app.helm.core.Task
import app.helm.data.Assistant
import app.helm.data.Store
import java.time.LocalDateTime

/** Tasks screen: tasks assigned to me, ones I assigned, and private reminders. */
class TasksPage(act: MainActivity) : Screen(act) {
    override val title = "Tasks"
    override val actions: List<Triple<Int, String, () -> Unit>>
        get() = listOf(Triple(R.drawable.ic_plus, "New task") { newTask() })

    private val content = col(act)
    override val view = scroller(content)
    private var tab = 0
    /**
     * Signature of the last rendered state; update returns early while it stays the same.
     */
    private var sig = ""

    override fun update() {
        val ts = ts
        val myTasks = Store.current.tasks
        // Switching tabs or changing either list changes the string, which triggers a rebuild; an
        // equal string skips all view work.
        val s = "$tab|${ts.tasks.hashCode()}|${myTasks.hashCode()}"
        if (s == sig) return
        sig = s
        content.removeAllViews()
        val bar = FrameLayout(act)
        // Clearing sig before calling update makes sure the tab switch repaints.
        bar.addView(act.segments(listOf("For me", "I assigned", "Private"), tab) { tab = it; sig = ""; update() })
        content.put(bar, top = act.dp(8))

        val now = LocalDateTime.now()
        when (tab) {
            0 -> {
                val list = ts.myTasks()
                if (list.isEmpty()) content.put(empty("No tasks from your team."))
                list.forEach { t ->
                    content.put(
                        act.listRow(
                            t.title,
                            listOfNotNull(
                                if (t.creatorId != ts.meId) "From ${ts.first(t.creatorId)}" else null,
                                t.dueAt?.takeIf { it > 0 }?.let { (if (it < System.currentTimeMillis() && !t.done) "Overdue, " else "Due ") + Human.at(it, now) },
                            ).joinToString(" · "),
                            dot = CheckDot(act, t.done, t.title) { call({ c -> c.act("task_done", mapOf("task_id" to t.id, "done" to !t.done)) }) },
                            color = if (t.done) C.mist else C.foam,
                        )
                    )
                }
            }
            1 -> {
                val list = ts.tasksISet()
                if (list.isEmpty()) content.put(empty("Tap + to give someone a task, or say “assign the Q3 deck to Ravi by Friday”."))
                list.forEach { t ->
                    content.put(
                        act.listRow(
                            t.title,
                            listOfNotNull(
                                "For ${ts.first(t.assigneeId)}",
                                if (t.done) "Done" else t.dueAt?.takeIf { it > 0 }?.let { "Due " + Human.at(it, now) },
                            ).joinToString(" · "),
                            pill = if (t.done) act.pill("Done", C.lamp) else null,
                            color = if (t.done) C.mist else C.foam,
                            onTap = {
                                act.confirm("Delete task?", t.title, "Delete") { call({ c -> c.act("task_delete", mapOf("task_id" to t.id)) }) }
                            },
                        )
                    )
                }
            }
            else -> {
                // Unfinished tasks sort first because false orders before true; a null dueAt maps
                // to Long.MAX_VALUE, so undated tasks fall to the end of their group.
                val mine = myTasks.sortedWith(compareBy<Task> { it.done }.thenBy { it.dueAt ?: Long.MAX_VALUE })
                if (mine.isEmpty()) content.put(empty("Say “remind me to call the CA tomorrow at 11”. Private reminders stay on your phone."))
                // At most 100 reminders are rendered.
                mine.take(100).forEach { t ->
                    content.put(
                        act.listRow(
                            t.title,
                            t.dueAt?.let { Human.at(it, now) } ?: "",
                            dot = CheckDot(act, t.done, t.title) {
                                // Unchecking flips done back locally in Store, while checking goes
                                // through Assistant.completeTask; both paths then refresh the
                                // activity.
                                if (t.done) Store.update { it.copy(tasks = it.tasks.map { x -> if (x.id == t.id) x.copy(done = false) else x }) }
                                else Assistant.completeTask(t.id)
                                act.refresh()
                            },
                            color = if (t.done) C.mist else C.foam,
                        )
                    )
                }
            }
        }
    }

    private fun newTask() {
        // Assignees are either me (private reminder) or the other members of my org.
        val ts = ts
        val org = ts.org
        // With no org, choices holds only me, so every task becomes a private reminder.
        val people = if (org != null) ts.membersOf(org.id).map { it.userId }.filter { it != ts.meId } else emptyList()
        val choices = listOf(ts.meId) + people
        val labels = choices.map { if (it == ts.meId) "Me (private reminder)" else ts.name(it) }
        act.choose("Who is it for?", labels) { i ->
            act.ask("Task", "Send the Q3 numbers", confirm = "Add") { title ->
                if (title.isBlank()) return@ask
                // Index i is valid for both choices and labels, because labels is mapped from
                // choices in the same order.
                if (choices[i] == ts.meId) {
                    // Private reminder goes through the local assistant.
                    HelmController.submit(act, "add task $title")
                } else {
                    call({ c ->
                        c.act("task_save", mapOf(
                            "title" to title,
                            "assignee_id" to choices[i],
                            "org_id" to (ts.org?.id ?: 0L),
                            "due_at" to Human.toEpoch(java.time.LocalDateTime.now().plusDays(2).withHour(10).withMinute(0)),
                        ))
                    }) { act.toast("Task assigned") }
                }
            }
        }
    }
}
