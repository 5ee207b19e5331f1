/*
 * Turns sync results into shade notifications and arms meeting reminders. post takes an Arrivals
 * batch with the current TeamState and emits one inbox-style notification per conversation, one
 * per system notice and one security-code notice. Each notification ID hashes a prefixed key, so
 * later posts replace earlier ones and clearConv cancels by the same key. Reply actions and
 * reminder alarms are broadcasts to ReplyReceiver, which calls back into clearConv and eventSoon.
 */
package app.helm.team

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent

import app.helm.MainActivity
import app.helm.R
import app.helm.core.Human
import app.helm.reminders.Channels

import java.time.LocalDateTime

/**
 * The shade:
 *
 *  • one notification per conversation, inbox-style, with the last few lines
 *  • inline **reply** via RemoteInput
 *  • **priority** messages post on their own channel and are marked in the title
 *  • an **event reminder** that fires 10 minutes before a meeting starts
 */
object TeamNotifier {

    const val CH_MESSAGES = "messages"
    const val CH_PRIORITY = "priority"
    const val CH_TEAM = "team"
    const val ACTION_REPLY = "app.helm.REPLY"
    /**
     * Carries the conversation ID to both MainActivity and ReplyReceiver; 0 means no conversation.
     */
    const val EXTRA_CONV = "conv"
    const val EXTRA_OPEN = "open"
    const val KEY_REPLY = "reply"

    /**
     * Registers the three channel IDs that the builders below post to.
     */
    fun createChannels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CH_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH)
            .apply { description = "Chats with your team and club" })
        nm.createNotificationChannel(NotificationChannel(CH_PRIORITY, "Priority pings", NotificationManager.IMPORTANCE_HIGH)
            .apply {
                description = "Urgent messages marked as priority"
                enableVibration(true)
                // Off/on durations in milliseconds: no delay, then buzzes of 250, 250 and 400 ms
                // separated by 150 ms pauses.
                vibrationPattern = longArrayOf(0, 250, 150, 250, 150, 400)
            })
        nm.createNotificationChannel(NotificationChannel(CH_TEAM, "Approvals and updates", NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "Expenses, invitations, meetings and tasks" })
    }

    private fun openIntent(c: Context, convId: Long = 0, open: String = ""): PendingIntent {
        val i = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_CONV, convId).putExtra(EXTRA_OPEN, open)
        // The request code hashes the conversation ID and tab joined, so each destination gets its
        // own PendingIntent; for example convId 7 with no tab hashes "7", while 0 with calendar
        // hashes "0calendar".
        return PendingIntent.getActivity(c, "$convId$open".hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun post(c: Context, a: Arrivals, s: TeamState) {
        if (!Channels.canPost(c)) return
        val nm = c.getSystemService(NotificationManager::class.java)!!

        // Locked messages are dropped before grouping, so a conversation with only locked messages
        // in the batch gets no notification.
        for ((convId, msgs) in a.messages.filter { it.state != "locked" }.groupBy { it.convId }) {
            val conv = s.convs[convId] ?: continue
            if (conv.muted) continue
            if (TeamRepo.foreground && TeamRepo.openConv == convId) continue // you can see it
            val name = s.convTitle(conv)
            val group = conv.kind != "direct"
            // Only the last five messages of the batch become lines; in non-direct chats each line
            // is prefixed with the sender as given by s.first.
            val lines = msgs.takeLast(5).map { m -> (if (group) "${s.first(m.senderId)}: " else "") + preview(m) }
            val hasPriority = msgs.any { it.priority }

            val style = Notification.InboxStyle().apply { lines.forEach { addLine(it) } }
            val reply = RemoteInput.Builder(KEY_REPLY).setLabel("Reply to $name").build()
            // Mutable because the system writes the typed reply into this intent; the request code
            // is the conversation ID, so each conversation keeps its own reply intent.
            val replyPi = PendingIntent.getBroadcast(c, convId.toInt(),
                Intent(c, ReplyReceiver::class.java).setAction(ACTION_REPLY).putExtra(EXTRA_CONV, convId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            val action = Notification.Action.Builder(null, "Reply", replyPi)
                .addRemoteInput(reply).build()

            // One priority message in the batch moves the whole conversation notification to the
            // priority channel and tags its title.
            val n = Notification.Builder(c, if (hasPriority) CH_PRIORITY else CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle((if (hasPriority) "Priority · " else "") + name)
                .setContentText(lines.last())
                .setStyle(style)
                .setNumber(s.unread(convId))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(openIntent(c, convId))
                .setAutoCancel(true)
                .apply { addAction(action) }
                .build()
            // The ID comes from "c" plus the conversation ID, the same key clearConv cancels, so a
            // new batch replaces the conversation's earlier notification.
            nm.notify("c$convId".hashCode(), n)
        }

        // System notifications, the newest eight
        for (notif in a.notifs.sortedBy { it.id }.takeLast(8)) {
            // Event notices show the start time relative to now when the event is known locally;
            // otherwise the body is shown.
            val detail = when {
                notif.kind.startsWith("event_") ->
                    s.events[notif.refId]?.let { e -> Human.at(e.startAt, LocalDateTime.now()) } ?: notif.body
                else -> notif.body
            }
            // Maps the referenced object type to the tab name handed to MainActivity; unknown
            // types give an empty tab.
            val tab = when (notif.refType) {
                "conv" -> "chats"
                "expense" -> "approvals"
                "event" -> "calendar"
                "org" -> "team"
                "dept" -> "team"
                "connection" -> "club"
                "task" -> "tasks"
                else -> ""
            }
            val n = Notification.Builder(c, CH_TEAM)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(notif.title)
                .setContentText(detail)
                .setStyle(Notification.BigTextStyle().bigText(detail))
                .setContentIntent(openIntent(c, if (notif.refType == "conv") notif.refId else 0, tab))
                .setAutoCancel(true)
                .build()
            nm.notify("n${notif.id}".hashCode(), n)
        }

        // Skipped while the app is in the foreground; all changed users share one notification
        // under a fixed ID, so a later change replaces it.
        if (a.keyChanged.isNotEmpty() && !TeamRepo.foreground) {
            val names = a.keyChanged.joinToString(", ") { s.first(it) }
            nm.notify(3288564, Notification.Builder(c, CH_TEAM)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Security code changed")
                .setContentText("$names signed in on a new phone.")
                .setAutoCancel(true)
                .setContentIntent(openIntent(c))
                .build())
        }
    }

    fun preview(m: Msg): String = when (m.state) {
        "locked" -> "Encrypted message (sent to an earlier phone)"
        "tampered" -> "A message failed its security check"
        else -> m.text
    }

    fun clearConv(c: Context, convId: Long) {
        c.getSystemService(NotificationManager::class.java)!!.cancel("c$convId".hashCode())
    }

    // ── Event reminders ──────────────────────────────────────────────

    const val ACTION_EVENT = "app.helm.EVENT_SOON"

    /** Lead time: 10 minutes before the meeting starts. */
    private const val LEAD_MS = 10 * 60_000L
    /** How far ahead we arm reminders. */
    private const val HORIZON_MS = 2 * 86_400_000L

    /**
     * Arm an alarm for the 10 minutes before each upcoming event in the horizon.
     * `setAndAllowWhileIdle` is inexact; reminders whose time has already passed are skipped.
     */
    fun scheduleEventReminders(c: Context, s: TeamState) {
        val am = c.getSystemService(AlarmManager::class.java)!!
        val now = System.currentTimeMillis()
        for (e in s.eventsBetween(now, now + HORIZON_MS)) {
            // Example: an event starting 30 minutes from now arms 20 minutes from now; one
            // starting in 5 minutes gives a time already past and is skipped.
            val at = e.startAt - LEAD_MS
            if (at < now) continue
            // Keyed by event ID, so rescheduling the same event replaces its pending alarm instead
            // of adding a second.
            val pi = PendingIntent.getBroadcast(c, "e${e.id}".hashCode(),
                Intent(c, ReplyReceiver::class.java).setAction(ACTION_EVENT).putExtra("event", e.id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    fun eventSoon(c: Context, eventId: Long) {
        // Reads TeamRepo.current when the alarm fires, not the state used when arming.
        val s = TeamRepo.current
        val e = s.events[eventId] ?: return
        // No reminder for cancelled events or ones the user declined or was removed from; an
        // unknown ID also ends quietly.
        if (e.cancelled || s.myStatus(e) in setOf("declined", "removed")) return
        if (!Channels.canPost(c)) return
        val who = s.attendeesOf(e.id).map { it.userId }.filter { it != s.meId }
            .take(3).joinToString(", ") { s.first(it) }
        val nm = c.getSystemService(NotificationManager::class.java)!!
        // The text joins clock time, place and up to three other attendees with dots, dropping
        // blank parts, so a missing place leaves just the time and the attendees.
        nm.notify("e${e.id}".hashCode(), Notification.Builder(c, CH_TEAM)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("In 10 minutes: ${e.title}")
            .setContentText(listOf(Human.clock(e.startAt), e.place, if (who.isNotBlank()) "with $who" else "")
                .filter { it.isNotBlank() }.joinToString(" · "))
            .setContentIntent(openIntent(c, 0L, "calendar"))
            .setAutoCancel(true)
            .build())
    }
}
