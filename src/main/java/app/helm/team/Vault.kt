package app.helm.team

import android.content.Context
import java.io.File

/**
 * The team secrets and cache (identity, token, team), one plain file per key in the app's
 * private no-backup storage. Called from several threads, so every method holds the lock.
 */
object Vault {
    private lateinit var dir: File

    @Synchronized
    fun init(context: Context) {
        dir = File(context.noBackupFilesDir, "vault").apply { mkdirs() }
    }

    /** The stored value, or null when absent or unreadable. */
    @Synchronized
    fun read(key: String): String? = runCatching { File(dir, key).takeIf { it.exists() }?.readText() }.getOrNull()

    /** Writes a temp file and renames it over the key, so a reader never sees half a value. */
    @Synchronized
    fun write(key: String, value: String) {
        val tmp = File(dir, "$key.tmp")
        tmp.writeText(value)
        tmp.renameTo(File(dir, key))
    }

    @Synchronized
    fun wipe() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
