/*
 * Converts the whole HelmState to and from one org.json object tree. encode writes the profile,
 * the record lists and an optional meeting under fixed keys. decode reads the same keys back and
 * fills in defaults for any field that is missing. The private extension helpers hold the defaults
 * and the null handling, so both directions must use exactly the same key names. Only the newest
 * 200 log entries are written.
 */
package app.helm.data

import app.helm.core.Contact
import app.helm.core.Expense
import app.helm.core.Exchange
import app.helm.core.Note
import app.helm.core.Profile
import app.helm.core.Task
import org.json.JSONArray
import org.json.JSONObject

/** Minimal JSON (de)serialization over the core model, using the JSON that ships with Android. */
object Json {
    /**
     * These helpers return the given default when the key is absent, so older saves that lack a
     * newer field still decode.
     */
    private fun JSONObject.str(k: String, d: String = "") = optString(k, d)
    private fun JSONObject.lng(k: String, d: Long = 0) = optLong(k, d)
    /**
     * Unlike lng, this keeps "no value" separate from 0. A missing key or a JSON null gives null,
     * which matches encode writing JSONObject.NULL for dueAt and followUpAt.
     */
    private fun JSONObject.nlng(k: String): Long? = if (has(k) && !isNull(k)) getLong(k) else null
    private fun JSONObject.bool(k: String, d: Boolean = false) = optBoolean(k, d)
    private fun JSONObject.int(k: String, d: Int = 0) = optInt(k, d)
    /**
     * A missing array gives an empty list. Otherwise each element is read by index, and the
     * original order is kept.
     */
    private fun JSONObject.strings(k: String): List<String> {
        val a = optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }

    /**
     * Each record is built on its own. If an element is not an object or the builder throws, only
     * that element is dropped. For example, a notes array of three entries whose middle entry is
     * malformed decodes to two notes.
     */
    private fun <T> JSONObject.list(k: String, f: (JSONObject) -> T): List<T> {
        val a = optJSONArray(k) ?: return emptyList()
        // One malformed record must never lose the whole state tree.
        return (0 until a.length()).mapNotNull { runCatching { f(a.getJSONObject(it)) }.getOrNull() }
    }

    /**
     * Builds the array in list order, so decode gets records back in the same order.
     */
    private fun <T> List<T>.arr(f: (T) -> JSONObject): JSONArray = JSONArray().also { a -> forEach { a.put(f(it)) } }
    private fun strArr(l: List<String>): JSONArray = JSONArray().also { a -> l.forEach { a.put(it) } }

    /**
     * Produces one object holding the keys profile, notes, expenses, tasks, contacts, log and,
     * only when present, meeting.
     */
    fun encode(s: HelmState): JSONObject = JSONObject().apply {
        put("profile", JSONObject().apply {
            with(s.profile) {
                put("name", name); put("email", email); put("company", company); put("role", role)
                put("stage", stage); put("currency", currency); put("wakeWord", wakeWord); put("goals", strArr(goals))
                put("workStartHour", workStartHour); put("workEndHour", workEndHour); put("briefHour", briefHour)
                put("speakReplies", speakReplies); put("wakeWordEnabled", wakeWordEnabled); put("onboarded", onboarded)
                put("instantAlerts", instantAlerts)
                put("appLock", appLock); put("secureScreen", secureScreen)
            }
        })
        put("notes", s.notes.arr { JSONObject().apply { put("id", it.id); put("text", it.text); put("tags", strArr(it.tags)); put("createdAt", it.createdAt); put("kind", it.kind); put("title", it.title) } })
        put("expenses", s.expenses.arr { JSONObject().apply { put("id", it.id); put("amount", it.amount); put("currency", it.currency); put("category", it.category); put("merchant", it.merchant); put("note", it.note); put("createdAt", it.createdAt) } })
        // A null dueAt is stored as JSONObject.NULL rather than being left out, and nlng turns it
        // back into null.
        put("tasks", s.tasks.arr { JSONObject().apply { put("id", it.id); put("title", it.title); put("dueAt", it.dueAt ?: JSONObject.NULL); put("createdAt", it.createdAt); put("done", it.done); put("source", it.source); put("person", it.person); put("postponed", it.postponed); put("repeatWeekly", it.repeatWeekly) } })
        put("contacts", s.contacts.arr { JSONObject().apply { put("id", it.id); put("name", it.name); put("org", it.org); put("note", it.note); put("followUpAt", it.followUpAt ?: JSONObject.NULL); put("createdAt", it.createdAt) } })
        // Only the tail of the log is kept. A log of 250 entries saves entries 51 through 250 in
        // order, while a log of 200 or fewer is saved whole.
        put("log", s.log.takeLast(200).arr { JSONObject().apply { put("id", it.id); put("heard", it.heard); put("reply", it.reply); put("at", it.at); put("ok", it.ok) } })
        // With no meeting the key is left out, so decode's optJSONObject returns null and the
        // meeting stays null.
        s.meeting?.let { m ->
            put("meeting", JSONObject().apply {
                put("title", m.title); put("startedAt", m.startedAt); put("transcript", strArr(m.transcript))
                put("calendarEventId", m.calendarEventId)
                put("marks", m.marks.arr { JSONObject().apply { put("kind", it.kind); put("text", it.text); put("at", it.at) } })
            })
        }
    }

    fun decode(o: JSONObject): HelmState {
        val p = o.optJSONObject("profile") ?: JSONObject()
        // The arguments are positional and must follow the Profile constructor order. A missing
        // profile object decodes to all defaults: speakReplies and secureScreen become true, and
        // the other flags become false.
        val profile = Profile(
            p.str("name"), p.str("email"), p.str("company"), p.str("role", "Founder"), p.str("stage", "Pre-seed"),
            p.str("currency", "INR"), p.str("wakeWord", "hey helm"), p.strings("goals"),
            p.int("workStartHour", 9), p.int("workEndHour", 19), p.int("briefHour", 8),
            p.bool("speakReplies", true), p.bool("wakeWordEnabled"), p.bool("onboarded"), p.bool("instantAlerts"),
            p.bool("appLock"), p.bool("secureScreen", true),
        )
        val notes = o.list("notes") { Note(it.str("id"), it.str("text"), it.strings("tags"), it.lng("createdAt"), it.str("kind", "note"), it.str("title")) }
        // A missing or non-numeric amount decodes as 0.0 through optDouble.
        val expenses = o.list("expenses") { Expense(it.str("id"), it.optDouble("amount", 0.0), it.str("currency", "INR"), it.str("category", "Other"), it.str("merchant"), it.str("note"), it.lng("createdAt")) }
        val tasks = o.list("tasks") { Task(it.str("id"), it.str("title"), it.nlng("dueAt"), it.lng("createdAt"), it.bool("done"), it.str("source", "voice"), it.str("person"), it.int("postponed"), it.bool("repeatWeekly")) }
        val contacts = o.list("contacts") { Contact(it.str("id"), it.str("name"), it.str("org"), it.str("note"), it.nlng("followUpAt"), it.lng("createdAt")) }
        // A missing ok flag decodes as true.
        val log = o.list("log") { Exchange(it.str("id"), it.str("heard"), it.str("reply"), it.lng("at"), it.bool("ok", true)) }
        val meeting = o.optJSONObject("meeting")?.let {
            MeetingSession(it.str("title"), it.lng("startedAt"), it.strings("transcript"),
                it.list("marks") { k -> MeetingMark(k.str("kind"), k.str("text"), k.lng("at")) }, it.str("calendarEventId"))
        }
        // Missing top-level lists decode as empty lists, so a partial object still yields a full
        // state.
        return HelmState(profile, notes, expenses, tasks, contacts, log, meeting)
    }
}
