/*
 * Lists the people the current state can reach and starts a chat with them: a row tap opens a
 * direct chat, or several people can be selected to form a group. The `chosen` set holds the
 * selection and is read by the rows, the check dots and the button box. `draw` rebuilds the whole
 * list and then calls `drawButton`, which rebuilds only the button. Creating a group asks for a
 * name, sends a `chat_group_create` action and replaces this page with the new `ChatPage`.
 */
package app.helm.ui

import android.widget.FrameLayout
import android.widget.ScrollView
import app.helm.MainActivity

/**
 * Start a conversation. Pick one person for a direct message, or two or more
 * to start a group.
 */
class NewChatPage(act: MainActivity) : Screen(act) {
    override val title = "New chat"
    private val content = act.col()
    override val view: ScrollView = scroller(content)
    private val chosen = mutableSetOf<Long>()
    private val list = act.col(); private val groupBtnBox = FrameLayout(act)

    init {
        content.put(act.text("Tap a person to message them. Select two or more to make a group.",
            T.SMALL, C.mist))
        content.put(groupBtnBox, top = act.dp(12))
        content.put(list, top = act.dp(8))
        draw()
    }

    private fun draw() {
        val ts = this.ts
        list.removeAllViews()
        val reach = ts.reachable()
        if (reach.isEmpty()) {
            list.put(empty("Invite people to your organisation in Team, or connect with founders in Club."))
            return
        }
        for (uid in reach) {
            val p = ts.person(uid) ?: continue
            // Describe the relationship by the organisation we share.
            val sharedOrg = ts.activeOrgs.any { o -> ts.membersOf(o.id).any { it.userId == uid } }
            // The role is the member title from the first active organisation that contains `uid`,
            // falling back to the label for its role code when the title is blank.
            val role = if (sharedOrg) ts.activeOrgs.firstNotNullOfOrNull { o ->
                ts.membersOf(o.id).firstOrNull { it.userId == uid }?.let { it.title.ifBlank { TeamStateLabels.role(it.role) } }
            } else "Club connection"
            // Blank or null parts are dropped, so someone without a company shows the role alone.
            val sub = listOf(role, p.company).filter { !it.isNullOrBlank() }.joinToString(" · ")
            val check = CheckDot(act, chosen.contains(uid), p.name) {
                // `add` returns false when the id is already selected, so this line toggles the
                // selection.
                if (!chosen.add(uid)) chosen.remove(uid)
                drawButton()
            }
            list.put(act.listRow(p.name, sub, Avatar(act, p.initials, 40), check) {
                // With nothing selected, a tap opens a direct chat at once; otherwise it toggles
                // the selection and redraws every row.
                if (chosen.isEmpty()) open(uid) else {
                    if (!chosen.add(uid)) chosen.remove(uid)
                    draw()
                }
            })
        }
        drawButton()
    }

    private fun drawButton() {
        groupBtnBox.removeAllViews()
        when {
            // Two or more selected people give a group button, one gives a direct-message button,
            // and none leaves the box empty.
            chosen.size >= 2 -> groupBtnBox.addView(act.primaryButton("Create group with ${chosen.size} people") { createGroup() })
            chosen.size == 1 -> {
                val one = chosen.first()
                groupBtnBox.addView(act.primaryButton("Message ${ts.first(one)}") { open(one) })
            }
            else -> Unit
        }
    }

    /**
     * Popping before pushing means Back returns past this page rather than to it.
     */
    private fun open(uid: Long) = call({ it.directChat(uid) }) { act.pop(); act.push(ChatPage(act, it)) }

    private fun createGroup() {
        act.ask("Name the group", "Board prep, Launch war room…", ok = "Create") { name ->
            if (name.length < 2) return@ask
            // Put the group in the first active organisation that all chosen members belong to.
            val ts = this@NewChatPage.ts
            val members = chosen.toList()
            val org = ts.activeOrgs.firstOrNull { o ->
                members.all { uid -> ts.membersOf(o.id).any { it.userId == uid } }
            }
            call({
                val data = it.act("chat_group_create", mapOf(
                    "title" to name, "user_ids" to members, "org_id" to (org?.id ?: 0L)))
                data.long("conv_id")
            }) { convId -> act.pop(); act.push(ChatPage(act, convId)) }
        }
    }
}
