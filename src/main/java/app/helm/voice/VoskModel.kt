package app.helm.voice

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.vosk.Model

/**
 * The offline Vosk voice model: downloaded once as a zip into the app's no-backup files, then
 * loaded once per process. A marker file says the unpacked model is complete.
 */
object VoskModel {
    sealed interface Status {
        data object Ready : Status
        data object Missing : Status
        /** [progress] runs 0..1 in whole percents. */
        data class Downloading(val progress: Float) : Status
        /** [reason] is shown to the user. */
        data class Failed(val reason: String) : Status
    }

    private val _status = MutableStateFlow<Status>(Status.Missing)
    val status: StateFlow<Status> = _status.asStateFlow()

    /** Where the model zip is downloaded from (the small Indian-English model, about 36 MB). */
    @Volatile var url = "https://alphacephei.com/vosk/models/vosk-model-small-en-in-0.4.zip"

    private var model: Model? = null
    private val downloading = AtomicBoolean(false)

    private fun dir(context: Context) = File(context.applicationContext.noBackupFilesDir, "vosk-model")
    private fun marker(context: Context) = File(dir(context), ".complete")

    /** Checks the disk: Ready or Missing. A running download and a failure are kept. */
    fun refresh(context: Context) {
        val ready = marker(context).exists()
        _status.update { s ->
            when {
                s is Status.Downloading -> s
                ready -> Status.Ready
                s is Status.Failed -> s
                else -> Status.Missing
            }
        }
    }

    /** The process-wide model, or null when it is missing or cannot load (no native library). Blocking. */
    @Synchronized
    fun load(context: Context): Model? {
        model?.let { return it }
        if (!marker(context).exists()) return null
        // The zip usually holds one top folder with the model inside it.
        val d = dir(context)
        val root = d.listFiles()?.singleOrNull { it.isDirectory } ?: d
        return try { Model(root.path).also { model = it } } catch (_: Throwable) { null }
    }

    /**
     * Downloads and unpacks the model from [url], reporting Downloading then Ready, or Failed with
     * the reason. Blocking; never throws. A second call while one runs does nothing.
     */
    fun download(context: Context) {
        if (!downloading.compareAndSet(false, true)) return
        val app = context.applicationContext
        val zip = File(app.noBackupFilesDir, "vosk-model.zip")
        try {
            _status.value = Status.Downloading(0f)
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("the server answered ${conn.responseCode}")
                val total = conn.contentLengthLong
                conn.inputStream.use { input ->
                    zip.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var got = 0L
                        var pct = 0
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            got += n
                            val p = if (total > 0) (got * 100 / total).toInt().coerceAtMost(100) else 0
                            if (p != pct) { pct = p; _status.value = Status.Downloading(p / 100f) }
                        }
                    }
                }
            } finally { conn.disconnect() }
            val d = dir(app)
            d.deleteRecursively()
            unzip(zip, d)
            marker(app).createNewFile()
            _status.value = Status.Ready
        } catch (e: Throwable) {
            _status.value = Status.Failed(when (e) {
                is UnknownHostException -> "no internet connection"
                else -> e.message ?: e.javaClass.simpleName
            })
        } finally {
            zip.delete()
            downloading.set(false)
        }
    }

    private fun unzip(zip: File, into: File) {
        into.mkdirs()
        var files = 0
        ZipInputStream(zip.inputStream().buffered()).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val f = File(into, e.name)
                if (e.isDirectory) { f.mkdirs(); continue }
                f.parentFile?.mkdirs()
                f.outputStream().use { zin.copyTo(it) }
                files++
            }
        }
        if (files == 0) throw IOException("the download is not a model archive")
    }
}
