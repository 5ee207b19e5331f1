/*
 * Reducer that drops every task whose id equals the given task's id; when no id matches, the tasks
 * are unchanged.
 */
package app.helm.data

import app.helm.core.Task

internal class TaskRemover(
    private val task: Task,
) : Function1<HelmState, HelmState> {
    override operator fun invoke(s: HelmState) = s.copy(tasks = s.tasks.filter { it.id != task.id })
}
