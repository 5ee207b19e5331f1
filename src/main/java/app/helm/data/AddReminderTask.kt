/*
 * Reducer that returns a copy of the state with one task appended to the end of tasks.
 */
package app.helm.data

import app.helm.core.Task

internal class AddReminderTask(
    private val task: Task,
) : Function1<HelmState, HelmState> {
    override operator fun invoke(s: HelmState) = s.copy(tasks = s.tasks + task)
}
