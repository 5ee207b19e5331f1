package app.helm.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.helm.core.Human
import app.helm.core.Task
import app.helm.data.Store
import java.time.LocalDateTime

/**
 * Alarms for task reminders and the morning brief, delivered to [ReminderReceiver].
 * `setAndAllowWhileIdle` is inexact and needs no exact-alarm permission.
 */
object Reminders {
    const val ACTION_REMIND = "app.helm.REMIND"
    const val ACTION_BRIEF = "app.helm.BRIEF"
    const val EXTRA_TASK = "task"
    private const val BRIEF_CODE = 0xB51EF

    /** Arms the brief for the next briefHour:00, replacing the last one; none before onboarding. */
    fun scheduleBrief(context: Context) {
        val p = Store.current.profile
        val am = context.getSystemService(AlarmManager::class.java)!!
        val pi = PendingIntent.getBroadcast(context, BRIEF_CODE,
            Intent(context, ReminderReceiver::class.java).setAction(ACTION_BRIEF),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (!p.onboarded) { am.cancel(pi); return }
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextBriefAt(LocalDateTime.now(), p.briefHour), pi)
    }

    /** Today at [hour]:00 if that is still ahead of [now], else tomorrow. */
    fun nextBriefAt(now: LocalDateTime, hour: Int): Long {
        val today = now.toLocalDate().atTime(hour, 0)
        return Human.toEpoch(if (today.isAfter(now)) today else today.plusDays(1))
    }

    /** Arms [task]'s reminder at its due time; nothing for a done task or one with no future time. */
    fun schedule(context: Context, task: Task) {
        val at = task.dueAt ?: return
        if (task.done || at <= System.currentTimeMillis()) return
        context.getSystemService(AlarmManager::class.java)!!
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, taskIntent(context, task))
    }

    fun cancel(context: Context, task: Task) {
        context.getSystemService(AlarmManager::class.java)!!.cancel(taskIntent(context, task))
    }

    // Same component, action, data and request code each time, so cancel finds what schedule armed.
    private fun taskIntent(context: Context, task: Task): PendingIntent =
        PendingIntent.getBroadcast(context, task.id.hashCode(),
            Intent(context, ReminderReceiver::class.java).setAction(ACTION_REMIND)
                .setData(Uri.parse("helm://task/${task.id}")).putExtra(EXTRA_TASK, task.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
