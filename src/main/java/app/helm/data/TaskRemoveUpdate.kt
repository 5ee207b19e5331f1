/*
 * Callback that cancels the task's reminder through Reminders first, then removes the task from
 * Store's state.
 */
package app.helm.data

import app.helm.core.Task
import app.helm.reminders.Reminders

internal class TaskRemoveUpdate(
    private val task: Task,
) : Function0<Unit> {
    override operator fun invoke() {
        Reminders.cancel(Assistant.app, task)
        Store.update(TaskRemover(task))
    }
}
