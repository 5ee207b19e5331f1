package app.helm.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Persists [HelmState] to a single JSON file in app-internal storage, exposing it as a StateFlow.
 *
 * All writes are serialized through a [Mutex] and written atomically: encode → write .tmp → rename over
 * helm.json, so concurrent [update] calls cannot interleave their write/rename.
 */
object Store {
    private lateinit var file: File
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val writeLock = Mutex()
    private val _state = MutableStateFlow(HelmState())
    val state: StateFlow<HelmState> = _state.asStateFlow()

    /** Synchronous current value. */
    val current: HelmState get() = _state.value

    fun init(context: Context) {
        // Repeat calls are ignored, so the file is read only once.
        if (::file.isInitialized) return
        file = File(context.filesDir, "helm.json")
        // An unreadable or corrupt file falls back to an empty HelmState instead of failing
        // startup.
        _state.value = runCatching {
            if (file.exists()) Json.decode(JSONObject(file.readText())) else HelmState()
        }.getOrDefault(HelmState())
    }

    @Synchronized
    fun update(transform: (HelmState) -> HelmState) {
        // Runs under the object's monitor, so two concurrent updates cannot both read the same old
        // state and lose one transform's result.
        _state.value = transform(_state.value)
        scope.launch {
            // Each launched write takes the lock in turn; since it encodes the latest state, a
            // later write never leaves an older snapshot on disk.
            writeLock.withLock {
                val tmp = File(file.parentFile, "helm.json.tmp")
                // Writes whatever state is current once the lock is held.
                tmp.writeText(Json.encode(_state.value).toString())
                // The rename replaces helm.json as a whole, so a reader never sees a half-written
                // file.
                tmp.renameTo(file)
            }
        }
    }

    fun wipe() {
        update { HelmState() }
    }
}
