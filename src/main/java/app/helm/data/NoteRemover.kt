/*
 * Reducer that drops every note whose id equals the given note's id; when no id matches, the notes
 * are unchanged.
 */
package app.helm.data

import app.helm.core.Note

internal class NoteRemover(
    private val note: Note,
) : Function1<HelmState, HelmState> {
    override operator fun invoke(s: HelmState) = s.copy(notes = s.notes.filter { it.id != note.id })
}
