/*
 * Turns a message into a spoken line that names the sender and, outside direct conversations, the
 * conversation title.
 */
package app.helm.data

import app.helm.team.Msg
import app.helm.team.TeamState

internal class AssistantReadMessagesSpoken(
    private val state: TeamState,
) : Function1<Msg, CharSequence> {
    override operator fun invoke(m: Msg): CharSequence {
        // Throws if the message's convId has no entry in state.convs.
        val conv = state.convs[m.convId]!!
        // Only the title text after the last " · " is used; a title without that separator is used
        // whole.
        return if (conv.kind == "direct") "${state.first(m.senderId)} says: ${m.text}" else "${state.first(m.senderId)} in ${state.convTitle(conv).substringAfterLast(" · ")}: ${m.text}"
    }
}
