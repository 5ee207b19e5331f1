package app.helm

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import app.helm.core.Human
import app.helm.data.Store
import app.helm.phone.press
import app.helm.reminders.Reminders
import app.helm.team.Background
import app.helm.team.LiveService
import app.helm.team.SyncJob
import app.helm.team.TeamRepo
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private lateinit var app: HelmApplication

    @Before fun setUp() {
        app = freshApp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** What JobScheduler hands a job when it runs it; the constructor is hidden from apps. */
    private fun jobParameters(id: Int): JobParameters {
        val make = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        var idGiven = false
        val args = make.parameterTypes.map { t ->
            when (t) {
                Int::class.javaPrimitiveType -> if (idGiven) 0 else id.also { idGiven = true }
                Boolean::class.javaPrimitiveType -> false
                PersistableBundle::class.java -> PersistableBundle()
                Bundle::class.java -> Bundle()
                else -> null
            }
        }
        make.isAccessible = true
        return make.newInstance(*args.toTypedArray()) as JobParameters
    }

    @Test
    fun periodicSyncJobIsScheduledAndSyncsWhileTheAppIsClosed() {
        val me = signUp()
        Background.schedule(app)
        Background.schedule(app)
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        val job = scheduler.allPendingJobs.single()
        assertEquals(ComponentName(app, SyncJob::class.java), job.service)
        assertEquals(15 * 60_000L, job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)

        someone("Ravi Kumar").act("club_request", mapOf("helm_id" to me.helmId))
        val sync = Robolectric.buildService(SyncJob::class.java).create().get()
        assertTrue(sync.onStartJob(jobParameters(job.id)))
        await("the job to finish") { shadowOf(sync).isJobFinished }
        assertEquals(1, TeamRepo.current.incomingRequests.size)
        assertTrue("Ravi Kumar wants to connect" in titles())

        Background.cancel(app)
        assertNull(scheduler.getPendingJob(job.id))
    }

    @Test
    fun instantAlertsKeepALiveSyncOnlyWhileSignedIn() {
        val me = signUp()
        Store.update { it.copy(profile = it.profile.copy(instantAlerts = true)) }
        Background.applyInstantAlerts(app)
        assertEquals(ComponentName(app, LiveService::class.java), shadowOf(app).nextStartedService.component)

        // Helm is closed; a request arrives and the live loop brings it in.
        TeamRepo.foreground = false
        someone("Ravi Kumar").act("club_request", mapOf("helm_id" to me.helmId))
        val live = Robolectric.buildService(LiveService::class.java).create().startCommand(0, 1)
        assertEquals("Instant alerts on",
            shadowOf(live.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        await("the live sync") { TeamRepo.current.incomingRequests.size == 1 && "Ravi Kumar wants to connect" in titles() }

        TeamRepo.signOut()
        await("sign-out") { !TeamRepo.signedIn }
        Background.applyInstantAlerts(app)
        assertEquals(ComponentName(app, LiveService::class.java), shadowOf(app).nextStoppedService.component)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(shadowOf(live.get()).isStoppedBySelf)
    }

    @Test
    fun morningBriefArrivesAtTheChosenHour() {
        signUp()
        val act = launch()
        press(act, "You and settings")
        press(act, "Morning brief")
        shadowOf(Looper.getMainLooper()).idle()
        press(act, "7 am")
        assertEquals(7, Store.current.profile.briefHour)
        val alarm = alarms().scheduledAlarms.single()
        assertEquals(Reminders.nextBriefAt(LocalDateTime.now(), 7), alarm.triggerAtTime)

        alarms().fireAlarm(alarm)
        await("the brief") { "Morning brief" in titles() }
        // Armed again for the next morning.
        assertEquals(Reminders.nextBriefAt(LocalDateTime.now(), 7), alarms().scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun nextBriefIsTodayBeforeTheHourAndTomorrowFromIt() {
        val day = LocalDate.of(2025, 3, 10)
        assertEquals(Human.toEpoch(day.atTime(8, 0)), Reminders.nextBriefAt(day.atTime(7, 59), 8))
        assertEquals(Human.toEpoch(day.plusDays(1).atTime(8, 0)), Reminders.nextBriefAt(day.atTime(8, 0), 8))
        assertEquals(Human.toEpoch(day.plusDays(1).atTime(8, 0)), Reminders.nextBriefAt(day.atTime(22, 15), 8))
        assertEquals(Human.toEpoch(LocalDate.of(2026, 1, 1).atTime(6, 0)),
            Reminders.nextBriefAt(LocalDate.of(2025, 12, 31).atTime(6, 30), 6))
    }
}
