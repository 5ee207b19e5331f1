package app.helm.ui

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Consumes a [Flow] on a background scope and posts each value back to the
 *  main thread — so [block] can safely touch the view. Call [close] on destroy. */
class Watcher {
    /**
     * SupervisorJob keeps one failed watch from cancelling the others; collection runs off the
     * main thread and only the block is posted back.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val main = Handler(Looper.getMainLooper())
    fun <T> watch(flow: Flow<T>, block: (T) -> Unit): Job =
        scope.launch { flow.collect { v -> main.post { block(v) } } }
    /**
     * Cancels every watch started here; the scope cannot be reused afterwards.
     */
    fun close() = scope.cancel()
}
