/*
 * Shows the conversation list: a header with voice and new-chat buttons, a three-way filter
 * segment, the rows and an encryption note. The containers are built once in init, and update()
 * only replaces their children. update() filters the visible conversations by orgId, then reduces
 * the result to a signature string. It rebuilds the segment control and the rows only when that
 * signature differs from the last one drawn. convRow builds each row, and tapping a row pushes a
 * ChatPage for that conversation.
 */
package app.helm.ui

import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ScrollView

import app.helm.MainActivity
import app.helm.R
import app.helm.team.Conv
import app.helm.team.TeamNotifier

class ChatsTab(act: MainActivity) : Screen(act) {
    /**
     * update() keeps rows with a nonzero orgId for 1 and rows with orgId 0 for 2. Any other value
     * keeps every row.
     */
    private var filter = 0 // 0 All, 1 Team, 2 Club
    private val content = col(act)
    override val view: ScrollView = scroller(content, 8)
    private val segBox = FrameLayout(act)
    private val list = col(act)
    /**
     * Holds the signature last drawn. A fresh signature always starts with the filter digit, so it
     * never equals an empty string.
     */
    private var sig = ""

    init {
        content.put(tabHeader(act, "Chats",
            iconButton(act, R.drawable.ic_mic, C.foam, "Speak a command") { act.onMic() },
            iconButton(act, R.drawable.ic_plus, C.foam, "New chat") { act.push(NewChatPage(act)) }))
        content.put(segBox, w = WRAP_CONTENT, h = WRAP_CONTENT)
        content.put(list, mt = act.dp(8))
        content.put(act.text(
            "Chats are end-to-end encrypted. Only the people in a chat can read it.",
            T.SMALL, C.mist), mt = act.dp(20))
    }

    override fun update() {
        val visible = ts.visibleConvs()
        val filtered = visible.filter { c ->
            when (filter) { 1 -> c.orgId != 0L; 2 -> c.orgId == 0L; else -> true }
        }
        // Rebuild only when the filtered list or its rows change
        val sigNow = filter.toString() + filtered.joinToString { c ->
            c.id.toString() + ":" + (ts.lastMessage(c.id)?.id) + ":" + ts.unread(c.id) + ":" + c.muted + ":" + ts.convTitle(c)
        }
        if (sigNow == sig) return
        sig = sigNow

        segBox.removeAllViews()
        // The segment callback clears sig before calling update(), so picking a segment always
        // rebuilds the list.
        segBox.addView(segments(act, listOf("All", "Team", "Club"), filter) { filter = it; sig = ""; update() })
        list.removeAllViews()

        if (filtered.isEmpty()) {
            // The club text depends only on filter 2 and takes priority. With no active orgs, the
            // All and Team filters get the create-or-join text instead.
            list.put(empty(when {
                filter == 2 -> "No club chats yet. Connect with a founder in Club, then message them here."
                ts.activeOrgs.isEmpty() -> "Create or join an organisation in Team, or connect in Club, to start chatting."
                else -> "No chats yet. Tap + to start one."
            }))
            return
        }
        for (c in filtered) list.put(convRow(c))
    }

    private fun convRow(c: Conv): View {
        val last = ts.lastMessage(c.id)
        val unread = ts.unread(c.id)
        val title = ts.convTitle(c)
        // Any kind other than "direct" counts as a group.
        val group = c.kind != "direct"
        val row = row(act).apply {
            minimumHeight = act.dp(68); setPadding(0, act.dp(8), 0, act.dp(8))
            background = pressable(null, act.dpf(14))
            setOnClickListener { act.push(ChatPage(act, c.id)) }
        }
        // Uses the first member who is not ts.meId. It falls back to 0L when there is none.
        val counterpart = if (group) 0L else ts.convMembersOf(c.id).firstOrNull { it != ts.meId } ?: 0L
        // Group initials are the first two characters after the last " · " in the title, so "Acme
        // · Design" gives "De". Without the separator, the whole title is used.
        val initials = if (group) title.substringAfterLast(" · ").take(2) else ts.person(counterpart)?.initials ?: "?"
        row.put(Avatar(act, initials, 44, unread > 0, group), w = WRAP_CONTENT, h = WRAP_CONTENT, mr = act.dp(12))
        val body = col(act)
        val titleRow = row(act)
        titleRow.put(act.text(title, if (unread > 0) T.BODY_STRONG else T.BODY,
            maxLines = 1), w = 0, h = WRAP_CONTENT, weight = 1f)
        val time = last?.let { shortTime(it.created) } ?: ""
        titleRow.put(act.text(time, T.SMALL,
            if (unread > 0) C.lamp else C.mist), w = WRAP_CONTENT, h = WRAP_CONTENT, ml = act.dp(8))
        body.put(titleRow)
        val sub = row(act)
        // Checked in order: a placeholder by refType when there is no message, then "You: " for
        // own messages, then the sender's name for groups.
        val preview = when {
            last == null -> when (c.refType) {
                "project" -> "Project chat"; "dept" -> "Department chat"
                "circle" -> "Club circle"; "org" -> "Everyone in the organisation"
                else -> "Say hello"
            }
            last.senderId == ts.meId -> "You: " + TeamNotifier.preview(last)
            group -> ts.first(last.senderId) + ": " + TeamNotifier.preview(last)
            else -> TeamNotifier.preview(last)
        }
        val pre = if (last?.priority == true) "Priority · " else ""
        sub.put(act.text(pre + preview, T.SMALL, C.mist, maxLines = 1), w = 0, h = WRAP_CONTENT, weight = 1f)
        if (c.muted) sub.put(act.text("Muted", T.SMALL, C.mist), w = WRAP_CONTENT, h = WRAP_CONTENT, ml = act.dp(8))
        if (unread > 0) sub.put(badge(act, unread), w = WRAP_CONTENT, h = WRAP_CONTENT, ml = act.dp(8))
        body.put(sub, mt = act.dp(2))
        row.put(body, w = 0, h = WRAP_CONTENT, weight = 1f)
        // Read by screen readers in place of the visible child texts.
        row.contentDescription = title + ". " + (if (unread > 0) "$unread unread. " else "") + preview
        return row
    }
}
