/*
 * Wraps an already-parsed JSON map and reads fields with lenient type coercion, giving a default
 * or empty result instead of throwing on missing or mistyped keys. Nested maps and lists are
 * rewrapped on demand, and printing goes through Json.write.
 */
package app.helm.team

// ---- Minimal JSON object access ----
class JObj(private val m: Map<*, *>) {
    val map: Map<*, *>
        get() = m
    fun get(k: String): Any? = m[k]
    /**
     * A key present with a null value counts as absent.
     */
    fun has(k: String) = m.containsKey(k) && m[k] != null
    fun str(k: String, d: String = ""): String { val v = m[k] ?: return d; return when (v) { is String -> v; is Double -> Json.write(v); else -> v.toString() } }
    /**
     * Numeric strings parse as whole numbers first, then as decimals truncated toward zero, so
     * "3.9" gives 3; true gives 1.
     */
    fun long(k: String, d: Long = 0): Long { val v = m[k]; return when (v) { is Long -> v; is Int -> v.toLong(); is Double -> v.toLong(); is String -> v.toLongOrNull() ?: v.toDoubleOrNull()?.toLong() ?: d; is Boolean -> if (v) 1L else 0L; else -> d } }
    /**
     * Values outside Int range wrap silently on toInt.
     */
    fun int(k: String, d: Int = 0): Int = long(k, d.toLong()).toInt()
    fun dbl(k: String, d: Double = 0.0): Double { val v = m[k]; return when (v) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull() ?: d; else -> d } }
    fun bool(k: String): Boolean { val v = m[k]; return when (v) { is Boolean -> v; is Number -> v.toLong() != 0L; is String -> v == "1" || v == "true"; else -> false } }
    fun obj(k: String): JObj? = (m[k] as? Map<*, *>)?.let { JObj(it) }
    fun objs(k: String): List<JObj> = (m[k] as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.let { mm -> JObj(mm) } } ?: emptyList()
    fun strs(k: String): List<String> = (m[k] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
    fun longs(k: String): List<Long> = (m[k] as? List<*>)?.mapNotNull {
        when (it) {
            is Number -> it.toLong()
            null -> null
            else -> it.toString().toLongOrNull()
        }
    } ?: emptyList()
    override fun toString() = Json.write(m)
}
