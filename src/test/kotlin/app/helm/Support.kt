package app.helm

import android.os.Looper
import app.helm.data.Store
import app.helm.phone.press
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
    // The static fields are matched by name, so renaming one in the app breaks this reset. Null or
    // false makes each singleton start again on the current Application.
    for ((owner, field, value) in listOf(Triple(Store::class.java, "file", null),
            Triple(TeamRepo::class.java, "ready", false), Triple(Speaker::class.java, "tts", null)))
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    // The app's start runs again on the fresh Application after the reset.
    app.onCreate()
    TeamRepo.setServer(serverUrl)
    return app
}

/** Runs the main thread's queue until [done] holds, failing after ten seconds. */
fun await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Callbacks are posted to the main looper, so it must run before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The short sleep lets background network threads make progress between passes.
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Signs up on the stand-in through TeamRepo and finishes onboarding, as AuthFlow does. */
fun signUp(name: String = "Maya Chen"): TeamClient.NewAccount {
    var out: Result<TeamClient.NewAccount>? = null
    // The callback sets out once the server has answered, whether the sign-up succeeded or failed.
    TeamRepo.register(name, "correct horse", "Bluefin Labs", "Founder", "founder") { out = it }
    await("sign-up") { out != null }
    Store.update { it.copy(profile = it.profile.copy(name = name, onboarded = true)) }
    // A failed sign-up is thrown here rather than returned.
    return out!!.getOrThrow()
}

/** Another person on the team server: the app's own client, outside the phone under test. */
fun someone(name: String): TeamClient =
    TeamClient(serverUrl, null, TeamState(), null).apply { register(name, "correct horse", "Acme", "Lead", "leader"); sync() }

/** Starts the app from its manifest: the activity as the launcher opens it. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Presses [what] once it is on screen (pages and dialog lists fill in after the calls return). */
fun tap(act: MainActivity, what: String) = await("\"$what\"") { runCatching { press(act, what) }.isSuccess }

/** Brings my phone's team state up to date with the server. */
fun syncMe() = TeamRepo.blocking { it.sync() }

/** Makes [p] one of my club connections, so we may message each other. */
fun connect(p: TeamClient) {
    // The other account asks and this phone accepts, so each side goes through one sync to see the
    // other's step.
    p.act("club_request", mapOf("helm_id" to TeamRepo.current.me!!.helmId))
    syncMe()
    TeamRepo.blocking { it.act("club_respond", mapOf("connection_id" to it.state.connectionWith(p.state.meId)!!.id, "accept" to true)) }
    p.sync()
}

/** An organisation "Bluefin Labs" that [owner] creates and each of [members] joins; [owner] is synced. */
fun orgOf(owner: TeamClient, vararg members: TeamClient): Long {
    val org = owner.act("org_create", mapOf("name" to "Bluefin Labs", "title" to "Founder")).long("org_id")
    for (m in members) {
        // Each member is invited before it answers, one at a time. The members themselves are not
        // synced here.
        owner.act("org_invite", mapOf("org_id" to org, "helm_id" to m.state.me!!.helmId))
        m.act("org_respond", mapOf("org_id" to org, "accept" to true))
    }
    owner.sync()
    return org
}
