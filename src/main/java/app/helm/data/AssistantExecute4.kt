package app.helm.data

import app.helm.core.Task

internal class AssistantExecute4(
    private val task: Task,
) : Function1<HelmState, HelmState> {
    /**
     * Appends the task as given; duplicate ids are not rejected here.
     */
    override operator fun invoke(it: HelmState) = it.copy(tasks = it.tasks + task)
}
