package app.helm.team

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.helm.MainActivity
import app.helm.R
import app.helm.data.Store
import app.helm.reminders.Channels

/**
 * "Instant alerts": a dataSync foreground service that syncs every 20 seconds while the app is
 * closed, so messages reach the shade within half a minute. It stops itself once signed out or
 * once the setting is off. SyncJob stays the fallback.
 */
class LiveService : Service() {
    private val main = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            if (!TeamRepo.signedIn || !Store.current.profile.instantAlerts) { stopSelf(); return }
            // In the foreground TeamRepo's own 4-second poll is running.
            if (!TeamRepo.foreground) TeamRepo.syncNow()
            main.postDelayed(this, PERIOD_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        TeamRepo.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        startForeground(NOTIFICATION_ID, Notification.Builder(this, Channels.LIVE)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Instant alerts on")
            .setContentText("Helm checks for new messages every 20 seconds.")
            .setContentIntent(open)
            .setOngoing(true)
            .build())
        // Removing first keeps a repeated start from running a second loop.
        main.removeCallbacks(tick)
        main.post(tick)
        // Not restarted after the process dies: Android 12+ refuses a foreground start from the
        // background, and the next visit to the app starts it again.
        return START_NOT_STICKY
    }

    /** Android 15 caps dataSync at 6 hours a day; SyncJob carries on after that. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 4243
        private const val PERIOD_MS = 20_000L

        /** Only works from the foreground on Android 12+, so a refused start is ignored. */
        fun start(c: Context) {
            runCatching { c.startForegroundService(Intent(c, LiveService::class.java)) }
        }

        fun stop(c: Context) {
            c.stopService(Intent(c, LiveService::class.java))
        }
    }
}
