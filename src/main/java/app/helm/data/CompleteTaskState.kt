/*
 * Marks every task with the given id done; all other tasks stay unchanged.
 */
package app.helm.data

import app.helm.core.Task

internal class CompleteTaskState(private val id: String) :
    (HelmState) -> HelmState {
    override fun invoke(s: HelmState) =
        s.copy(tasks = s.tasks.map { if (it.id == id) it.copy(done = true) else it })
}
