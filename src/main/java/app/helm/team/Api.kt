package app.helm.team

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One-call client. POST { "a": "<action>", ...args } to the endpoint
 * with an optional X-Helm-Token header; the JSON response carries "ok",
 * and on failure "error" and "message".
 */
class Api(
    var baseUrl: String,
    var token: String? = null
) {
    /** Accepts "https://host/data", ".../helm.php", or ".../data/api". */
    fun endpoint(): String {
        val raw = baseUrl.trim().trimEnd('/')
        // A bare host gets https, never http.
        val base = if (raw.startsWith("http://") || raw.startsWith("https://")) raw
                   else "https://$raw"
        return when {
            base.endsWith(".php") -> base
            base.endsWith("/api") -> "$base/"
            else -> "$base/api/"
        }
    }

    /**
     * Perform one action. Blocking — call from a worker thread / coroutine.
     * Throws [ApiError] on a server-reported failure, IOException otherwise.
     */
    fun call(action: String, args: Map<String, Any?> = emptyMap()): JObj {
        val body = Json.write(LinkedHashMap<String, Any?>().apply {
            // "a" is put first, so an args entry named "a" replaces the action.
            put("a", action)
            putAll(args)
        }).toByteArray(Charsets.UTF_8)

        val conn = (URL(endpoint()).openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "Helm-Android/0.2")
            token?.let { conn.setRequestProperty("X-Helm-Token", it) }
            // The length is known up front, so the body is sent with a fixed Content-Length
            // instead of chunked.
            conn.setFixedLengthStreamingMode(body.size)

            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Non-2xx replies come through errorStream, which can be null, so the text falls back
            // to empty and then fails to parse.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            // Anything unparseable becomes an IOException, so callers only get ApiError when the
            // server actually sent JSON.
            val obj = try {
                Json.obj(text)
            } catch (e: Exception) {
                // The reply was not valid JSON.
                throw IOException(
                    if (code in 200..299) "The server sent an unexpected reply"
                    else "Server error ($code)"
                )
            }
            // A reply without "ok": true counts as failure even on HTTP 200; the HTTP code is
            // carried along in ApiError.
            if (!obj.bool("ok")) {
                throw ApiError(obj.str("error", "error"), obj.str("message", "Something went wrong"), code)
            }
            return obj
        } finally {
            conn.disconnect()
        }
    }
}
