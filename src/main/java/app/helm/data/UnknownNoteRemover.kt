/*
 * Reducer that drops every note whose id equals the given note's id, filtering the same way
 * NoteRemover does.
 */
package app.helm.data

import app.helm.core.Note

internal class UnknownNoteRemover(
    private val note: Note,
) : Function1<HelmState, HelmState> {
    override operator fun invoke(s: HelmState) = s.copy(notes = s.notes.filter { it.id != note.id })
}
