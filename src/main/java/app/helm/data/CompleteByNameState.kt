package app.helm.data

import app.helm.core.Task

/** Откат: снять отметку выполнения с найденной по имени задачи. */
internal class CompleteByNameState(
    private val found: Pair<Task, Int>,
) : (HelmState) -> HelmState {
    /**
     * Only the task id from found is used; the Int is ignored. Every task with that id gets done =
     * false.
     */
    override fun invoke(s: HelmState) =
        s.copy(tasks = s.tasks.map { if (it.id == found.first.id) it.copy(done = false) else it })
}
