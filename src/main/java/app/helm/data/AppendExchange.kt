/*
 * Reducer that records one heard phrase and its reply as a new Exchange at the end of the log.
 */
package app.helm.data

import app.helm.core.Exchange

internal class AppendExchange(
    private val raw: String,
    private val reply: Reply,
) : Function1<HelmState, HelmState> {
    /**
     * The heard text is trimmed, and takeLast(200) caps the log: with 200 entries already,
     * appending one drops the oldest, so 200 remain.
     */
    override operator fun invoke(s: HelmState) = s.copy(log = (s.log + Exchange(heard = raw.trim(), reply = reply.text, ok = reply.ok)).takeLast(200))
}
