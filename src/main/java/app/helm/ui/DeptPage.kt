/*
 * Renders one department's screen from the shared ts state: its name, project, an optional chat
 * button, its people and, for organisation admins, controls to add, promote, demote, remove,
 * rename or delete. update() clears and rebuilds the whole column on each call. Every change goes
 * out as a dept_member or dept_update action through call.
 */
package app.helm.ui

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import app.helm.MainActivity

class DeptPage(act: MainActivity, private val deptId: Long) : Screen(act) {
    private val content = col(act)
    override val view = scroller(content)
    override val title get() = ts.depts[deptId]?.name ?: "Department"

    override fun update() {
        // If the department is no longer in ts, the page pops itself and builds nothing.
        val d = ts.depts[deptId] ?: run { act.pop(); return }
        val admin = ts.isAdmin(d.orgId)
        content.removeAllViews()
        content.put(act.text(d.name, T.TITLE))
        content.put(act.text(ts.projects[d.projectId]?.name ?: "", T.SMALL, C.mist))

        // The button appears only for the first conversation tied to this department that is
        // neither deleted nor left.
        ts.convs.values.firstOrNull { it.refType == "dept" && it.refId == d.id && !it.deleted && !it.left }?.let { c ->
            content.put(act.primaryButton("Open department chat") { act.push(ChatPage(act, c.id)) }, WRAP_CONTENT, WRAP_CONTENT, mt = dp(act, 14))
        }

        content.put(sectionTitle(act, "People"))
        val members = ts.deptMembersOf(d.id)
        if (members.isEmpty()) content.put(empty("No one yet."))
        for (m in members) {
            val u = ts.person(m.userId)
            // For non-admins a tap does nothing; for admins, option 0 flips isHead and option 1
            // sends remove.
            content.put(act.listRow(u?.name ?: "Someone", if (m.isHead) "Head of ${d.name}" else "Member",
                Avatar(act, u?.initials ?: "?", 36, m.isHead), onClick = {
                    if (!admin) return@listRow
                    choose(act, u?.name ?: "Member", listOf(
                        if (m.isHead) "Make a member" else "Make head", "Remove from ${d.name}")) { i ->
                        if (i == 0) call { c -> c.act("dept_member", mapOf("dept_id" to d.id, "user_id" to m.userId, "is_head" to !m.isHead)) }
                        else call { c -> c.act("dept_member", mapOf("dept_id" to d.id, "user_id" to m.userId, "remove" to true)) }
                    }
                }))
        }
        if (admin) {
            content.put(quietButton(act, "Add person") {
                val already = members.map { it.userId }.toSet()
                // Candidates are organisation members not already in the department, so nobody is
                // added twice.
                val pick = ts.membersOf(d.orgId).map { it.userId }.filter { it !in already }
                if (pick.isEmpty()) { act.toast("Invite them to the organisation first"); return@quietButton }
                // Index i lines up with pick because the names are mapped from pick in the same
                // order.
                choose(act, "Add to ${d.name}", pick.map { ts.name(it) }) { i ->
                    // The person added becomes head when the department has none.
                    call { c -> c.act("dept_member", mapOf("dept_id" to d.id, "user_id" to pick[i], "is_head" to members.none { it.isHead })) }
                }
            }, WRAP_CONTENT, WRAP_CONTENT, mt = dp(act, 12))
            content.put(quietButton(act, "Rename") {
                act.ask("Rename department", "Name", d.name) { n -> call { c -> c.act("dept_update", mapOf("dept_id" to d.id, "name" to n)) } }
            }, WRAP_CONTENT, WRAP_CONTENT, mt = dp(act, 8))
            content.put(quietButton(act, "Delete department") {
                confirm(act, "Delete ${d.name}?", "Its chat closes. People stay in the organisation.", "Delete") {
                    // The second block passed to call pops this page.
                    call({ c -> c.act("dept_update", mapOf("dept_id" to d.id, "delete" to true)) }) { act.pop() }
                }
            }, WRAP_CONTENT, WRAP_CONTENT, mt = dp(act, 8))
        }
    }
}
