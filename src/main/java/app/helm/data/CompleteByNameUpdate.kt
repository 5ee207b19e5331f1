/*
 * Applies CompleteByNameState to the store, clearing done on the found task.
 */
package app.helm.data

import app.helm.core.Task

internal class CompleteByNameUpdate(
    private val found: Pair<Task, Int>,
) : () -> Unit {
    override fun invoke() {
        Store.update(CompleteByNameState(found))
    }
}
