/*
 * Callback that removes a note from Store's state by applying an UnknownNoteRemover.
 */
package app.helm.data

import app.helm.core.Note

internal class UnknownNoteRemoveUpdate(
    private val note: Note,
) : Function0<Unit> {
    override operator fun invoke() {
        Store.update(UnknownNoteRemover(note))
    }
}
