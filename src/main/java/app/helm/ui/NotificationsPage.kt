/*
 * Lists the notifications in notifs, highest id first, each as a row whose tap opens the page its
 * refType points to. update() redraws only when the list's hash changes. Opening the page marks
 * everything up to the highest id as seen, first in the local client state and then on the server
 * through the "notif_seen" call.
 */
package app.helm.ui

import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.core.Human
import app.helm.team.TeamRepo
import java.time.LocalDateTime

/** Team notifications: approvals, invitations, meeting changes and club requests. */
class NotificationsPage(act: MainActivity) : Screen(act) {
    override val title = "Notifications"
    private val content = col(act)
    override val view: ScrollView = scroller(content)

    private var sig = 0
    override fun update() {
        // Ordering is by id alone, not by the created time.
        val notifs = ts.notifs.values.sortedByDescending { it.id }
        if (notifs.hashCode() == sig) return
        sig = notifs.hashCode()
        content.removeAllViews()

        if (notifs.isEmpty()) content.put(empty("Approvals, invitations, meeting changes and club requests show up here."))
        val today = LocalDateTime.now()
        // At most 100 rows are built.
        for (n in notifs.take(100)) {
            // Kinds starting with "event_" show only the time, while others show "body · time";
            // blank parts are dropped, so an empty body leaves just the time.
            val sub = listOf(
                n.body.takeIf { !n.kind.startsWith("event_") } ?: "",
                Human.at(n.created, today),
            ).filter { it.isNotBlank() }.joinToString(" · ")
            val actor = ts.person(n.actorId)
            content.put(listRow(act,
                title = n.title, sub = sub,
                lead = Avatar(act, actor?.initials ?: "H", 36, lit = !n.seen),
                onClick = {
                    when (n.refType) {
                        "expense" -> act.push(ExpensesPage(act))
                        "event" -> act.push(EventPage(act, n.refId))
                        "task" -> act.push(TasksPage(act))
                        "org" -> act.tab(3)
                        "dept" -> act.tab(3)
                        "connection" -> act.tab(4)
                        "conv" -> act.push(ChatPage(act, n.refId))
                    }
                }))
        }
    }

    override fun onShow() {
        // Reading it is seeing it.
        val newest = ts.notifs.keys.maxOrNull() ?: return
        // The local seen state changes before the server request, using the same id for both.
        TeamRepo.client.update { it.markNotifsSeen(newest) }
        TeamRepo.run({ it.api.call("notif_seen", mapOf("up_to_id" to newest)) })
    }
}
