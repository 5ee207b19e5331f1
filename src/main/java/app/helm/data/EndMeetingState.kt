package app.helm.data

import app.helm.core.Note
import app.helm.core.Task

/** Заметка встречи и её задачи — в состояние, встреча закрывается. */
internal class EndMeetingState(
    private val note: Note,
    private val localTasks: List<Task>,
) : (HelmState) -> HelmState {
    /**
     * Note, tasks and the meeting close land in one copy, so no half-applied state is seen.
     */
    override fun invoke(s: HelmState) = s.copy(notes = s.notes + note, tasks = s.tasks + localTasks, meeting = null)
}
