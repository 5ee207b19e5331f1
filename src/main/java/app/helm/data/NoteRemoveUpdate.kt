/*
 * Callback that removes a note from the stored state by passing a NoteRemover to Store.update.
 */
package app.helm.data

import app.helm.core.Note

internal class NoteRemoveUpdate(
    private val note: Note,
) : Function0<Unit> {
    override operator fun invoke() {
        Store.update(NoteRemover(note))
    }
}
