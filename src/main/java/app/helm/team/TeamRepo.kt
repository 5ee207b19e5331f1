package app.helm.team

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.helm.core.CalendarItem
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide team state. One TeamClient backs everything. All network work runs on a
 * background executor; results post back to the main thread. UI observes [state] and [status]
 * flows.
 */
@SuppressLint("StaticFieldLeak")
object TeamRepo {

    const val DEFAULT_SERVER = "https://server.example"

    lateinit var app: Context private set
    lateinit var client: TeamClient private set
    private var ready = false

    private val net = Executors.newSingleThreadExecutor { r -> Thread(r, "helm-net").apply { isDaemon = true } }
    private val disk = Executors.newSingleThreadExecutor { r -> Thread(r, "helm-disk").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())

    private val _state = MutableStateFlow(TeamState())
    /** Observable team state. */
    val state: StateFlow<TeamState> = _state.asStateFlow()

    private val _status = MutableStateFlow("")
    /** Last user-facing sync/auth problem; empty when healthy. */
    val status: StateFlow<String> = _status.asStateFlow()

    // Sync coordination. `syncing` stops two passes overlapping. `persistQueued` coalesces the
    // team-state write so a burst of changes schedules one save, not N.
    private val syncing = AtomicBoolean(false)
    private val persistQueued = AtomicBoolean(false)

    /** True while the app is in the foreground; keeps the poller running. */
    @Volatile var foreground = false
    /** The conversation currently open on screen. */
    @Volatile var openConv: Long = 0

    val signedIn: Boolean get() = ready && client.signedIn
    val current: TeamState get() = _state.value

    fun init(context: Context) {
        // Later calls are ignored, so the server, identity and token are read once per process.
        if (ready) return
        app = context.applicationContext
        Vault.init(app)
        val server = app.getSharedPreferences("helm", Context.MODE_PRIVATE)
            .getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER
        // A stored identity or team cache that fails to parse is treated as absent instead of
        // failing startup.
        val identity = Vault.read("identity")?.let { runCatching { E2E.restore(it) }.getOrNull() }
        val token = Vault.read("token")
        val saved = Vault.read("team")?.let { runCatching { TeamState.fromJson(it) }.getOrNull() } ?: TeamState()
        client = TeamClient(server, identity, saved, token)
        // Publish every change and coalesce persistence into one delayed write.
        client.onChange = { s ->
            _state.value = s
            persistSoon()
        }
        // Seeds the flow with the client's starting state, since onChange fires only on later
        // changes.
        _state.value = client.state
        ready = true
    }

    fun serverUrl(): String = client.api.baseUrl
    fun setServer(url: String) {
        // A blank entry falls back to the default server instead of saving an empty URL.
        val u = url.trim().ifBlank { DEFAULT_SERVER }
        client.api.baseUrl = u
        app.getSharedPreferences("helm", Context.MODE_PRIVATE).edit().putString("server", u).apply()
    }

    /** Debounced write of the team cache. Identity/token are saved by saveSecrets. */
    private fun persistSoon() {
        // Only the first change of a burst schedules work; later ones see the flag set and rely on
        // the pending write.
        if (persistQueued.compareAndSet(false, true)) {
            disk.execute {
                // The sleep holds the write back so changes arriving in the next 1.2 s fold into
                // this one save; the flag is cleared before writing so a change during the write
                // queues a fresh save.
                Thread.sleep(1200)
                persistQueued.set(false)
                // Reads client.state at write time, not the state that triggered the save, so the
                // latest snapshot wins. A failed write is dropped; the next change retries.
                runCatching { Vault.write("team", TeamState.toJson(client.state)) }
            }
        }
    }

    /** Saves identity + token right away. */
    private fun saveSecrets() {
        client.identityOrNull()?.let { Vault.write("identity", it.serialize()) }
        client.token()?.let { Vault.write("token", it) }
    }

    /**
     * Maps a throwable to a one-line message fit to show the user: API errors keep their
     * message, I/O failures become a connection hint.
     */
    fun friendly(e: Throwable): String = when (e) {
        is ApiError -> e.message
        is IOException -> "Can't reach Helm right now. Check your connection and try again."
        else -> e.message ?: "Something went wrong"
    }

    /** Runs `work` off the main thread, then `done` back on it. Surfaces session expiry. */
    fun <T> run(work: (TeamClient) -> T, done: (Result<T>) -> Unit = {}) {
        net.execute {
            val out = runCatching { work(client) }
            val err = out.exceptionOrNull()
            // A revoked session is not a generic "unavailable": say so.
            if (err is ApiError && err.code == "auth") {
                main.post { _status.value = "Signed out. Please sign in again." }
            }
            // Posted after any status post, so on the main thread the status update lands before
            // the caller's callback runs.
            main.post { done(out) }
        }
    }

    /** Synchronous variant; runs `work` on the calling thread. */
    fun <T> blocking(work: (TeamClient) -> T): T = work(client)

    // --- Auth flows ---

    fun register(name: String, password: String, company: String, headline: String,
                 kind: String, done: (Result<TeamClient.NewAccount>) -> Unit) =
        run({ c ->
            val acct = c.register(name, password, company, headline, kind)
            // A failed first sync does not fail sign-up; secrets are already saved, and the next
            // sync retries.
            saveSecrets(); runCatching { c.sync() }
            acct
        }, done)

    fun login(helmId: String, password: String, done: (Result<Unit>) -> Unit) =
        run({ c -> c.login(helmId, password); saveSecrets(); runCatching { c.sync() } }, done)

    fun recover(helmId: String, code: String, password: String,
                done: (Result<String>) -> Unit) =
        run({ c ->
            val pem = c.recover(helmId, code, password)
            // Secrets are saved before syncing so a sync failure cannot lose the recovered
            // session.
            saveSecrets(); runCatching { c.sync() }
            pem
        }, done)

    /**
     * Vault.wipe runs only if signOut returns normally; a throw skips it, and done runs either
     * way.
     */
    fun signOut(done: () -> Unit = {}) =
        run({ c -> c.signOut(); Vault.wipe() }, { done() })

    // --- Sync ---

    /**
     * Runs a sync off the main thread. Never throws to the caller; surfaces the outcome through
     * `status` (and `state`). Drains the outbox each pass (retryFailed).
     */
    fun syncNow(after: (() -> Unit)? = null) {
        if (!signedIn) { after?.let { main.post(it) }; return }
        // A pass already running means a second one is skipped, but the caller still gets its
        // callback so waiting UI is released.
        if (!syncing.compareAndSet(false, true)) { after?.let { main.post(it) }; return }
        net.execute {
            try {
                val inbound = client.sync()
                client.retryFailed()
                main.post { _status.value = "" }
                TeamNotifier.post(app, inbound, client.state)
                // Keep local event reminders in step with the latest state.
                TeamNotifier.scheduleEventReminders(app, client.state)
            } catch (e: ApiError) {
                // An auth error means the session is gone: tell the UI to sign in again.
                // Anything else is a server problem, not "offline".
                main.post {
                    _status.value = if (e.code == "auth") "Signed out. Please sign in again."
                                    else e.message
                }
            } catch (e: Exception) {
                main.post { _status.value = "Offline. Messages will send when you're back." }
            } finally {
                // Cleared before the callback is posted, so a sync started from the callback is
                // not refused as overlapping.
                syncing.set(false)
                // Always tell the caller the pass is finished.
                after?.let { main.post(it) }
            }
        }
    }

    /** Runs one blocking sync pass on the calling thread. */
    fun syncBlocking() {
        // Shares the syncing flag with syncNow, so a blocking pass returns at once while a
        // background pass runs, and the reverse.
        if (!signedIn || !syncing.compareAndSet(false, true)) return
        try {
            val inbound = client.sync()
            client.retryFailed()
            TeamNotifier.post(app, inbound, client.state)
            TeamNotifier.scheduleEventReminders(app, client.state)
            // Written inline instead of through persistSoon, so the cache is on disk before this
            // call returns.
            Vault.write("team", TeamState.toJson(client.state))
        } catch (_: Exception) { /* best-effort */ } finally { syncing.set(false) }
    }

    /** Syncs every 4 seconds while the app is in the foreground. */
    private val poll = object : Runnable {
        override fun run() {
            // The loop reschedules itself only while in the foreground, so clearing the flag ends
            // it after the current tick.
            if (foreground) { syncNow(); main.postDelayed(this, 4000) }
        }
    }

    /** Poll while the app is open. Pair with onBackground. */
    fun onForeground() {
        foreground = true
        // Removing first keeps repeated foreground calls from starting a second poll chain.
        main.removeCallbacks(poll)
        main.post(poll)
    }

    fun onBackground() {
        foreground = false
        main.removeCallbacks(poll)
        // Flushes the cache on its own, since a debounced write may still be pending when the app
        // leaves the foreground.
        disk.execute { runCatching { Vault.write("team", TeamState.toJson(client.state)) } }
    }

    // --- Org context ---

    fun selectOrg(id: Long) = client.update { it.copy(selectedOrgId = id) }

    /**
     * Team events between [from] and [to] as calendar rows, listing the other attendees.
     */
    fun calendarItems(from: Long, to: Long): List<CalendarItem> {
        // One snapshot is read so events, attendees and names all come from the same state.
        val snapshot = current
        return snapshot.eventsBetween(from, to).map { ev ->
            val others = snapshot.attendeesOf(ev.id).filter { it.userId != snapshot.meId }
                .map { snapshot.name(it.userId) }
            CalendarItem(
                id = "t" + ev.id,
                title = ev.title,
                start = ev.startAt,
                end = ev.endAt,
                attendees = others,
            )
        }
    }
}
