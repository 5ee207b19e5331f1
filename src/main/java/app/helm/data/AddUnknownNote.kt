/*
 * Reducer that returns a copy of the state with one note appended to the end of notes.
 */
package app.helm.data

import app.helm.core.Note

internal class AddUnknownNote(
    private val note: Note,
) : Function1<HelmState, HelmState> {
    override operator fun invoke(s: HelmState) = s.copy(notes = s.notes + note)
}
