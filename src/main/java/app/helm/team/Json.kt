package app.helm.team

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON for the team layer: [obj] parses into the plain maps, lists, Longs, Doubles, Booleans and
 * nulls that [JObj] reads; [write] turns the same kinds of value back into text.
 */
object Json {

    /** Parses [text], which must hold a JSON object; throws on anything else. */
    fun obj(text: String): JObj = JObj(plain(JSONObject(text)) as Map<*, *>)

    // Integers come back as Long, whatever width org.json chose; JSON null becomes null.
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> LinkedHashMap<String, Any?>().also { m -> v.keys().forEach { k -> m[k] = plain(v.opt(k)) } }
        is JSONArray -> (0 until v.length()).map { plain(v.opt(it)) }
        is Int -> v.toLong()
        JSONObject.NULL -> null
        else -> v
    }

    fun write(v: Any?): String = StringBuilder().also { put(it, v) }.toString()

    private fun put(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean, is Long, is Int -> sb.append(v)
            // A whole double is written without ".0", so 12.0 goes out as 12.
            is Double -> sb.append(when {
                !v.isFinite() -> "null"
                v % 1.0 == 0.0 && Math.abs(v) < 1e15 -> v.toLong().toString()
                else -> v.toString()
            })
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, x) in v) { if (!first) sb.append(','); first = false; quote(sb, k.toString()); sb.append(':'); put(sb, x) }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                var first = true
                for (x in v) { if (!first) sb.append(','); first = false; put(sb, x) }
                sb.append(']')
            }
            is Number -> sb.append(v)
            else -> quote(sb, v.toString())
        }
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> if (c < ' ' || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
        }
        sb.append('"')
    }
}
