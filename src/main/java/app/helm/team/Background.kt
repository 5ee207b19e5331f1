package app.helm.team

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import app.helm.data.Store

/** Schedules / cancels the periodic sync job. */
object Background {
    private const val JOB_ID = 4242

    fun schedule(c: Context) {
        val scheduler = c.getSystemService(JobScheduler::class.java)!!
        // Returning early keeps the periodic timing of an existing job, so repeated calls never
        // reset it.
        if (scheduler.getPendingJob(JOB_ID) != null) return // already scheduled
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(c, SyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build()
        )
    }

    fun cancel(c: Context) {
        c.getSystemService(JobScheduler::class.java)!!.cancel(JOB_ID)
    }

    /**
     * Start or stop the "instant alerts" service to match the
     * current preference + sign-in state.
     */
    fun applyInstantAlerts(c: Context) {
        // The service is stopped whenever either condition is false, so calling this after
        // sign-out also stops it.
        if (Store.current.profile.instantAlerts && TeamRepo.signedIn) {
            LiveService.start(c)
        } else {
            LiveService.stop(c)
        }
    }
}
