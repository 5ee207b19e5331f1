/*
 * Returns a state copy with the task appended to tasks.
 */
package app.helm.data

import app.helm.core.Task

internal class AddNextTask(private val next: Task) :
    (HelmState) -> HelmState {
    override fun invoke(s: HelmState) = s.copy(tasks = s.tasks + next)
}
