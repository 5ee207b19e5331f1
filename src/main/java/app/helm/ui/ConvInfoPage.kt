package app.helm.ui

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import app.helm.MainActivity
import app.helm.team.Conv
import app.helm.team.TeamRepo
import android.widget.LinearLayout

/** Details for one chat: who's in it, with each person's security code for comparing keys. */
class ConvInfoPage(act: MainActivity, private val convId: Long) : Screen(act) {
    override val title = "Chat details"
    private val content: LinearLayout = col(act)
    override val view = scroller(content)

    override fun update() {
        val t = ts
        // If the chat is no longer known, for example after leaving it, the page keeps its old
        // contents because this returns before clearing.
        val c = t.convs[convId] ?: return
        // The whole page is rebuilt on every update, so rows never pile up.
        content.removeAllViews()
        content.put(act.text(t.convTitle(c), T.TITLE))
        val kind = when (c.refType) {
            "direct" -> "Direct chat"; "circle" -> "Private club circle"
            "org" -> "Everyone in the organisation"; "dept" -> "Department chat, follows the department's members"
            "project" -> "Project chat, follows the project's departments"; else -> "Group"
        }
        content.put(act.text(kind, T.SMALL, C.mist))
        // Per-chat mute.
        content.put(act.listRow("Mute notifications", "",
            trailing = act.toggle(c.muted, label = "Mute") { on -> call { it.act("chat_mute", mapOf("conv_id" to convId, "muted" to on)) } }),
            top = act.dp(12))

        content.put(sectionTitle(act, "People"))
        // Sorting by an empty key puts you first; everyone else is ordered by display name.
        val people = t.convMembersOf(convId).sortedBy { if (it == t.meId) "" else t.name(it) }
        for (uid in people) {
            val p = t.person(uid)
            // No security code for yourself.
            val code = if (uid != t.meId) TeamRepo.client.safetyCode(uid) else null
            val name = when { uid == t.meId -> "You"; p != null -> p.name; else -> "Someone" }
            val sub = when {
                // Only other people have a code, so your own row shows your headline instead.
                code != null -> "Security code $code"
                else -> p?.headline.orEmpty()
            }
            // Flag people with a key alert on their avatar.
            val alert = t.keyAlerts.contains(uid)
            content.put(act.listRow(name, sub, Avatar(act, p?.initials ?: "?", 36, alert),
                onClick = { if (uid != t.meId) act.push(PersonPage(act, uid)) }))
        }
        content.put(act.text(
            "Compare a person's security code with what their phone shows. If they match, no one can read or change your messages in between.",
            T.SMALL, C.mist), top = act.dp(8))

        // Only custom groups and circles can be managed, by their creator or an admin of their org.
        val canManage = c.refType in setOf("custom", "circle")
            && (c.createdBy == t.meId || (c.orgId != 0L && t.isAdmin(c.orgId)))
        if (canManage) {
            content.put(quietButton(act, "Add people") { pickToAdd(c) },
                WRAP_CONTENT, WRAP_CONTENT, top = act.dp(16))
            content.put(quietButton(act, "Rename") {
                act.ask("Rename group", "Name", c.title) { n ->
                    call { it.act("chat_group_update", mapOf("conv_id" to convId, "title" to n)) }
                }
            }, WRAP_CONTENT, WRAP_CONTENT, top = act.dp(8))
        }
        // Members can leave custom groups and circles.
        if (c.refType in setOf("custom", "circle")) {
            content.put(quietButton(act, "Leave group") {
                confirm(act, "Leave ${t.convTitle(c)}?",
                    "You'll stop getting its messages.", "Leave") {
                    call({ it.act("chat_leave", mapOf("conv_id" to convId)) }) {
                        // After leaving, pop back to the chats tab.
                        while (act.stackTop() != null && act.stackTop() !is ChatsTab) {
                            act.pop()
                        }
                    }
                }
            }, WRAP_CONTENT, WRAP_CONTENT, top = act.dp(8))
        }
    }

    /** Offers the people who aren't in this group yet and adds the one picked. */
    private fun pickToAdd(c: Conv) {
        val t = ts
        val current = t.convMembersOf(c.id).toSet()
        // For a custom group, anyone in its org; otherwise, any connection.
        val candidates = if (c.refType == "custom") {
            t.membersOf(c.orgId).map { it.userId }
        } else {
            t.connected
        }.filter { it !in current }
        // Returns early so the picker never opens with an empty list.
        if (candidates.isEmpty()) {
            act.toast("Everyone you can add is already here")
            return
        }
        choose(act, "Add to ${t.convTitle(c)}", candidates.map { t.name(it) }) { i ->
            call { it.act("chat_group_update", mapOf("conv_id" to c.id, "add" to listOf(candidates[i]))) }
        }
    }
}
