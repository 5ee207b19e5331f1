package app.helm.data

import app.helm.core.Note

internal class AssistantExecute20(
    private val note: Note,
) : Function1<HelmState, HelmState> {
    /**
     * Appends without checking ids, so adding the same note twice keeps both copies.
     */
    override operator fun invoke(it: HelmState) = it.copy(notes = it.notes + note)
}
