package app.helm.reminders

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * The app's own notification channels: reminders and the morning brief, plus one for each
 * foreground service. TeamNotifier keeps its message and team channels to itself.
 */
object Channels {
    const val REMINDERS = "reminders"
    const val LISTENING = "listening"
    const val LIVE = "live"

    /** Safe to call on every start; creating an existing channel only updates its name. */
    fun create(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(REMINDERS, "Reminders and brief", NotificationManager.IMPORTANCE_HIGH)
            .apply { description = "Task reminders and the morning brief" })
        nm.createNotificationChannel(NotificationChannel(LISTENING, "Listening", NotificationManager.IMPORTANCE_LOW)
            .apply { description = "Shown while Helm listens for the wake word" })
        nm.createNotificationChannel(NotificationChannel(LIVE, "Instant alerts", NotificationManager.IMPORTANCE_MIN)
            .apply { description = "Shown while Helm keeps your messages up to date" })
    }

    /** False when notifications are off for the app or, on Android 13+, not granted. */
    fun canPost(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        return context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()
    }
}
