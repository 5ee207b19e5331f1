package app.helm.team

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context

import app.helm.data.Store

/**
 * Background sync: JobScheduler decides when, and this runs the same
 * blocking sync off the main thread.
 */
class SyncJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        Store.init(this)
        TeamRepo.init(this)
        // The sync blocks, so it runs on its own thread and the job returns true to say work is
        // still going.
        Thread(Runnable {
            TeamRepo.syncBlocking()
            jobFinished(params, false)
        }).start()
        return true
    }

    /**
     * Returning true asks JobScheduler to reschedule the job if it is stopped before finishing.
     */
    override fun onStopJob(params: JobParameters): Boolean = true
}
