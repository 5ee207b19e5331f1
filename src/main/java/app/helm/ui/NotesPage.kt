/*
 * Shows the user's locally stored notes newest first in a scrolling column, one row each with
 * label, time, body and tags. The plus action asks for text and hands it to HelmController as a
 * "take a note" command rather than writing to Store directly. Deleting goes the other way: a long
 * press filters the note out of Store and calls act.refresh(), which reruns update() with a
 * changed list.
 */
package app.helm.ui

import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.core.Human
import app.helm.data.Store
import java.time.LocalDateTime

/** A private diary of notes, ideas, decisions and meetings. */
class NotesPage(act: MainActivity) : Screen(act) {
    override val title = "Notes"
    private val content = col(act)
    override val actions: List<Triple<Int, String, () -> Unit>>
        get() = listOf(Triple(app.helm.R.drawable.ic_plus, "New note") {
            // Blank input is dropped; otherwise the text is sent as the phrase "take a note "
            // followed by what was typed.
            act.ask("New note", "Write it down", yes = "Save", multiline = true) { t ->
                if (t.isNotBlank()) HelmController.submit(act, "take a note $t")
            }
        })
    override val view: ScrollView = scroller(content)

    /**
     * Hash of the last rendered list; 0 until the first render.
     */
    private var sig = 0

    override fun update() {
        val notes = Store.current.notes.sortedByDescending { it.createdAt }
        // Repeated update() calls return early while the sorted list hashes the same, so views are
        // only rebuilt when notes change.
        if (notes.hashCode() == sig) return
        sig = notes.hashCode()
        content.removeAllViews()

        content.put(text(act, "Private to you. Helm never sends notes to the server.", T.SMALL, C.mist))
        if (notes.isEmpty()) content.put(empty("Say “take a note…”, “idea…” or “start meeting”."))

        val today = LocalDateTime.now()
        // Only the newest 150 notes get rows; older ones stay stored but unseen.
        for (n in notes.take(150)) {
            val row = col(act).apply { setPadding(0, dp(act, 12), 0, dp(act, 12)) }
            // Meetings use their own title as the label, falling back to "Meeting" when it is
            // blank.
            val label = when (n.kind) {
                "idea" -> "Idea"; "decision" -> "Decision"; "meeting" -> n.title.ifBlank { "Meeting" }; else -> "Note"
            }
            row.put(text(act, "$label, ${Human.at(n.createdAt, today)}", T.SMALL_STRONG,
                if (n.kind == "idea") C.lamp else C.mist))
            // Meetings show their transcript without the heading line.
            val body = if (n.kind == "meeting") n.text.lines().drop(1).joinToString("\n").trim().take(600) else n.text
            row.put(text(act, body, T.BODY).apply { setTextIsSelectable(true) }, top = dp(act, 4))
            if (n.tags.isNotEmpty()) row.put(text(act, n.tags.joinToString("  ") { "#$it" }, T.SMALL, C.mist))
            row.setOnLongClickListener {
                confirm(act, "Delete this note?", n.text.take(80), "Delete") {
                    // Removes every note with this id, then refresh redraws the list without it.
                    Store.update { s -> s.copy(notes = s.notes.filter { it.id != n.id }) }
                    act.refresh()
                }
                true
            }
            content.put(row)
            content.hairline()
        }
    }
}
