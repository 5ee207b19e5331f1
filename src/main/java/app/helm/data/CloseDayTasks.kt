/*
 * Each task whose id is in carry gets due time tomorrow10 and one more postponement; others stay
 * unchanged.
 */
package app.helm.data

import app.helm.core.Task

internal class CloseDayTasks(private val carry: List<Task>, private val tomorrow10: Long) :
    (HelmState) -> HelmState {
    override fun invoke(st: HelmState): HelmState = st.copy(tasks = st.tasks.map { t ->
        if (carry.any { it.id == t.id }) t.copy(dueAt = tomorrow10, postponed = t.postponed + 1) else t
    })
}
