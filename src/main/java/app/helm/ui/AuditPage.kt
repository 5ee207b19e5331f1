/*
 * Shows an organisation's activity log. On first show it puts a loading placeholder, fetches the
 * "audit" entries for orgId, and then replaces the placeholder with one row per entry: the actor's
 * name, a readable verb, any plain-text detail and a formatted date.
 */
package app.helm.ui

import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.core.Human
import java.time.LocalDateTime

/** The activity log — who did what. */
class AuditPage(act: MainActivity, private val orgId: Long) : Screen(act) {
    override val title = "Activity log"
    private val content = col(act)
    override val view: ScrollView = scroller(content)
    private var loaded = false

    override fun onShow() {
        // loaded is set only in the result callback, so until entries have arrived, each show
        // starts the fetch again.
        if (loaded) return
        content.removeAllViews(); content.put(empty("Loading…"))
        call({ it.api.call("audit", mapOf("org_id" to orgId)).objs("entries") }) { rows ->
            loaded = true; content.removeAllViews()
            // With no rows, the placeholder stays and the loop below adds nothing.
            if (rows.isEmpty()) content.put(empty("No activity yet."))
            val verbs = mapOf(
                "org.create" to "created the organisation",
                "member.invite" to "invited", "member.join" to "joined",
                "member.decline" to "declined", "member.update" to "changed a role",
                "member.remove" to "removed", "project.create" to "added project",
                "dept.create" to "added department", "dept.add" to "added to department",
                "dept.remove" to "removed from department", "expense.add" to "added expense",
                "expense.approve" to "approved expense", "expense.reject" to "rejected expense",
                "org.update" to "updated settings")
            for (r in rows) {
                val who = ts.name(r.long("actor_id"))
                // Actions missing from the map fall back to the raw action string, so an unknown
                // "task.move" is shown as "task.move".
                val verb = verbs[r.str("action")] ?: r.str("action")
                // JSON-looking details are not shown
                val detail = r.str("detail").let { if (it.startsWith("{")) "" else it }
                val date = Human.at(r.long("created"), LocalDateTime.now())
                // Blank parts are dropped before joining, so an entry with no detail shows only
                // the date, with no leading " · ".
                content.put(listRow(act, "$who $verb", listOf(detail, date).filter { it.isNotBlank() }.joinToString(" · ")))
            }
        }
    }
}
