package app.helm.data

import app.helm.core.Note

/** Добавляет заметку в локальное состояние. */
internal class AddNoteState(private val n: Note) : (HelmState) -> HelmState {
    /**
     * Appended without checking for a duplicate note.
     */
    override fun invoke(s: HelmState) = s.copy(notes = s.notes + n)
}
