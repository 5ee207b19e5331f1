/*
 * Runnable that hands an already computed reply to the done callback when it runs.
 */
package app.helm.data

internal class AssistantHandleAsyncPost(
    private val done: (Reply) -> Unit,
    private val r: Reply,
) : Runnable {
    override fun run() { done(r) }
}
