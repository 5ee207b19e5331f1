package app.helm

import android.os.Looper
import app.helm.data.Store
import app.helm.server.TeamServer
import app.helm.team.TeamClient
import app.helm.team.TeamRepo
import app.helm.team.TeamState
import app.helm.voice.Speaker
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One team server stand-in for the whole run, on a free loopback port. */
val server: TeamServer by lazy { TeamServer.start(0) }
val serverUrl: String get() = "http://127.0.0.1:${server.port()}"

/**
 * Robolectric makes a new Application for every test while the app's singletons keep the first
 * one; this points them at the current test's (with empty storage), runs the app's start again and
 * sets the Server to the stand-in, as the sign-in screen does.
 */
fun freshApp(): HelmApplication {
    val app = RuntimeEnvironment.getApplication() as HelmApplication
    for ((owner, field, value) in listOf(Triple(Store::class.java, "file", null),
            Triple(TeamRepo::class.java, "ready", false), Triple(Speaker::class.java, "tts", null)))
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    app.onCreate()
    TeamRepo.setServer(serverUrl)
    return app
}

/** Runs the main thread's queue until [done] holds, failing after ten seconds. */
fun await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Signs up on the stand-in through TeamRepo and finishes onboarding, as AuthFlow does. */
fun signUp(name: String = "Maya Chen"): TeamClient.NewAccount {
    var out: Result<TeamClient.NewAccount>? = null
    TeamRepo.register(name, "correct horse", "Bluefin Labs", "Founder", "founder") { out = it }
    await("sign-up") { out != null }
    Store.update { it.copy(profile = it.profile.copy(name = name, onboarded = true)) }
    return out!!.getOrThrow()
}

/** Another person on the team server: the app's own client, outside the phone under test. */
fun someone(name: String): TeamClient =
    TeamClient(serverUrl, null, TeamState(), null).apply { register(name, "correct horse", "Acme", "Lead", "leader"); sync() }

/** Starts the app from its manifest: the activity as the launcher opens it. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
