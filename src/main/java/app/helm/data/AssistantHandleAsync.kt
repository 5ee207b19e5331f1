/*
 * Runnable that computes Assistant.handle(raw) on whatever thread runs it, then posts the reply to
 * Assistant.main inside an AssistantHandleAsyncPost.
 */
package app.helm.data

internal class AssistantHandleAsync(
    private val raw: String,
    private val done: (Reply) -> Unit,
) : Runnable {
    override fun run() {
        val r = Assistant.handle(raw)
        Assistant.main.post(AssistantHandleAsyncPost(done, r))
    }
}
