/*
 * Maps content URIs named by a bare file name to files in the cache's exports folder. uriFor
 * builds such a URI, and openFile and query turn its last path segment back into the file through
 * file(), which throws FileNotFoundException for missing files or names that resolve outside that
 * folder. getType guesses the MIME type from the extension alone, and the write operations change
 * nothing.
 */
package app.helm

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves CSV/PDF exports from the app cache (cache/exports/) via a content:// URI
 * so other apps can read them.
 */
class ExportProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "app.helm.exports"

        fun uriFor(f: File): Uri =
            Uri.parse("content://$AUTHORITY/${Uri.encode(f.name)}")
    }

    override fun onCreate(): Boolean = true

    /** Resolve a uri segment to a real file, containing it to the exports dir. */
    private fun file(uri: Uri): File {
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        val root = File(context!!.cacheDir, "exports")
        val f = File(root, name)
        // A decoded segment such as ../x resolves outside root and fails the prefix test; the
        // added separator also rejects root itself and siblings such as exportsX.
        if (!f.canonicalPath.startsWith(root.canonicalPath + File.separator) || !f.exists())
            throw FileNotFoundException()
        return f
    }

    /**
     * Always read-only, whatever mode the caller asks for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Only the text after the last dot counts, so report.final.pdf gives pdf; a name with no dot
     * yields the whole name and falls to octet-stream.
     */
    override fun getType(uri: Uri): String? = when (uri.lastPathSegment?.substringAfterLast('.')) {
        "csv" -> "text/csv"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val f = file(uri)
        // One row with the name and byte size; projection, selection and sort order are ignored.
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(f.name, f.length()))
        }
    }

    /**
     * Insert, delete and update report null or zero rows and touch nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
