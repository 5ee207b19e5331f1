package app.helm.data

import app.helm.core.Exchange

internal class AssistantHandle2(
    private val raw: String,
    private val reply: Reply,
) : Function1<HelmState, HelmState> {
    /**
     * Log keeps only the newest 200 exchanges; the oldest fall off first.
     */
    override operator fun invoke(it: HelmState) = it.copy(log = (it.log + Exchange(heard = raw.trim(), reply = reply.text, ok = reply.ok)).takeLast(200))
}
