package app.helm

import android.app.Application
import app.helm.data.Assistant
import app.helm.data.Store
import app.helm.reminders.Channels
import app.helm.reminders.Reminders
import app.helm.team.Background
import app.helm.team.TeamNotifier
import app.helm.team.TeamRepo
import app.helm.voice.Speaker
import app.helm.voice.VoskModel

/**
 * Order matters: the stores are initialised before anything that schedules work or reads the
 * sign-in state.
 */
class HelmApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        TeamRepo.init(this)
        Assistant.init(this)
        Speaker.init(this)
        // Create the reminder notification channel + schedule the briefing alarm
        // on every process start.
        Channels.create(this)
        TeamNotifier.createChannels(this)
        VoskModel.refresh(this)
        Reminders.scheduleBrief(this)
        // resume background team sync if still signed in
        if (TeamRepo.signedIn) Background.schedule(this)
    }
}
