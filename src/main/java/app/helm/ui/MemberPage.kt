/*
 * Builds the profile page for one organisation member and rebuilds the whole view from the shared
 * team state each time update runs. The actions shown depend on who is looking: the member
 * themselves, an admin, or the owner. Every edit is sent as a named action with a field map
 * through call, and nothing changes local state directly.
 */
package app.helm.ui

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.core.Human
import app.helm.team.TeamState
import java.time.LocalDateTime

/**
 * One member of the organisation: their role and standing, and — for an admin —
 * everything they can change.
 */
class MemberPage(act: MainActivity, private val memberId: Long) : Screen(act) {
    override val title = "Member"

    private val content = act.col()

    override val view: ScrollView = scroller(content)

    override fun update() {
        val t = ts
        // If the member is no longer in state, for example after being removed, the page closes
        // itself and draws nothing.
        val m = t.members[memberId] ?: run { act.pop(); return }
        val user = t.person(m.userId)
        val admin = t.isAdmin(m.orgId)
        val me = t.myMember(m.orgId)
        // Only an owner is offered the co-owner role and the expense-approval toggle.
        val iAmOwner = me?.role == "owner"

        // Clearing first keeps repeated updates from stacking duplicate rows.
        content.removeAllViews()

        content.put(act.row().apply {
            put(Avatar(act, user?.initials ?: "?", 56), WRAP_CONTENT, WRAP_CONTENT, end = act.dp(14))
            val col = act.col()
            col.put(act.text(user?.name ?: "Someone", T.TITLE))
            // Blank parts are dropped, so a title "Designer" with an empty company shows just
            // "Designer" with no trailing separator.
            col.put(act.text(listOf(m.title, user?.company.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
                T.SMALL, C.mist))
            // Zero width with weight 1 lets the name column fill whatever the avatar leaves.
            put(col, 0, WRAP_CONTENT, 1f)
        })

        // The "to …" suffix appears only when paFor is positive; 0 means no principal is set.
        content.put(act.text(TeamState.roleLabel(m.role) +
            if (m.role == "pa" && m.paFor > 0) " to ${t.name(m.paFor)}" else "",
            T.BODY_STRONG, C.lamp), top = act.dp(12))

        val depts = t.deptsOfUser(m.orgId, m.userId)
        if (depts.isNotEmpty()) {
            content.put(act.text(
                depts.joinToString(", ") { d -> (t.projects[d.projectId]?.name?.let { "$it · " } ?: "") + d.name },
                T.SMALL, C.mist), top = act.dp(4))
        }

        // Messaging and task assignment are hidden on your own page.
        if (m.userId != t.meId) {
            content.put(act.primaryButton("Message") {
                call({ c -> c.directChat(m.userId) }) { act.push(ChatPage(act, it)) }
            }, WRAP_CONTENT, WRAP_CONTENT, top = act.dp(16))

            content.put(act.quietButton("Assign a task") {
                // A blank title sends nothing. The due time is 10:00 two days from now in local
                // time.
                act.ask("Task for ${t.first(m.userId)}", "Send the Q3 numbers", actionLabel = "Assign") { title ->
                    if (title.isNotBlank()) call({ c ->
                        c.act("task_save", mapOf(
                            "title" to title,
                            "assignee_id" to m.userId,
                            "org_id" to m.orgId,
                            "due_at" to Human.toEpoch(LocalDateTime.now().plusDays(2).withHour(10).withMinute(0)),
                        ))
                    }) { act.toast("Task assigned") }
                }
            }, WRAP_CONTENT, WRAP_CONTENT, top = act.dp(8))
        }

        // The owner's entry and your own can't be managed from here.
        if (admin && m.role != "owner" && m.userId != t.meId) {
            content.put(act.sectionTitle("Manage"))

            content.put(act.listRow("Role", TeamState.roleLabel(m.role), trail = act.chevron()) {
                // The labels are mapped from this same list, so the chosen index i picks the
                // matching role key.
                val options = listOf("coowner", "head", "pa", "advisor", "member")
                    .filter { it != "coowner" || iAmOwner }
                act.choose("Role for ${t.first(m.userId)}", options.map { TeamState.roleLabel(it) }) { i ->
                    // A new PA keeps their current principal, or assists the current user if they had none.
                    call({ c -> c.act("org_member_update",
                        mapOf("member_id" to m.id, "role" to options[i],
                            "pa_for" to if (options[i] == "pa") (if (m.paFor > 0) m.paFor else t.meId) else 0L)) })
                }
            })

            content.put(act.listRow("Title", m.title.ifBlank { "Add a title" }, trail = act.chevron()) {
                act.ask("Title", "Head of Marketing", value = m.title) { v ->
                    call({ c -> c.act("org_member_update", mapOf("member_id" to m.id, "title" to v)) })
                }
            })

            if (m.role == "pa") {
                content.put(act.listRow("Assistant to", t.name(m.paFor), trail = act.chevron()) {
                    // The PA can assist any other member of the same organisation, but not
                    // themselves.
                    val who = t.membersOf(m.orgId).map { it.userId }.filter { it != m.userId }
                    act.choose("Assistant to", who.map { t.name(it) }) { i ->
                        call({ c -> c.act("org_member_update", mapOf("member_id" to m.id, "pa_for" to who[i])) })
                    }
                })
            }

            if (iAmOwner) {
                content.put(act.listRow("Can approve expenses", "",
                    trail = act.toggle(m.canApprove, label = "Can approve expenses", onChange = { v ->
                        call({ c -> c.act("org_member_update", mapOf("member_id" to m.id, "can_approve" to v)) })
                    })))
            }

            content.put(act.quietButton("Remove from organisation") {
                act.confirm("Remove ${t.first(m.userId)}?",
                    "They lose access to the organisation's chats, calendar and expenses straight away.",
                    "Remove") {
                    // The page closes only after the server call succeeds.
                    call({ c -> c.act("org_remove", mapOf("member_id" to m.id)) }) { act.pop() }
                }
            }, WRAP_CONTENT, WRAP_CONTENT, top = act.dp(16))
        }

        // An owner gets no Leave button, so an organisation can't lose its owner this way.
        if (m.userId == t.meId && m.role != "owner") {
            content.put(act.quietButton("Leave organisation") {
                act.confirm("Leave ${t.orgs[m.orgId]?.name}?",
                    "You'll lose access to its chats and calendar.", "Leave") {
                    call({ c -> c.act("org_leave", mapOf("org_id" to m.orgId)) }) { act.pop() }
                }
            }, WRAP_CONTENT, WRAP_CONTENT, top = act.dp(16))
        }
    }
}
