package app.helm.ui

import android.text.InputType
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.team.Person
import app.helm.team.TeamState

/**
 * Invite someone into the organisation by their Helm ID: look them up, choose a role and a title,
 * and send the invitation. They show under TeamTab's "Invited" until they accept.
 */
class InvitePage(act: MainActivity, private val orgId: Long) : Screen(act) {
    override val title = "Invite by Helm ID"

    private val content = col(act)
    override val view: ScrollView = scroller(content)

    private var helmId = ""
    private var found: Person? = null
    private var role = "member"
    private var paFor = 0L
    private var jobTitle = ""
    private val result = col(act)

    init {
        content.put(text(act, "Enter the Helm ID they shared with you. They join once they accept.", T.BODY, C.mist))
        content.put(field(act, "Helm ID", helmId, "HLM-XXXX-XXXX", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) { helmId = it }, top = dp(act, 14))
        content.put(primaryButton(act, "Find") { find() }, WRAP_CONTENT, WRAP_CONTENT, top = dp(act, 12))
        content.put(result, top = dp(act, 16))
    }

    private fun find() {
        // Cleared at once, so a stale match is never shown while the new lookup runs.
        result.removeAllViews()
        call({ it.api.call("lookup", mapOf("helm_id" to helmId.trim())).obj("person")!! }) { o ->
            found = TeamState.person(o); draw()
        }
    }

    /** The found person's card; rebuilt whole when the role or principal changes. */
    private fun draw() {
        val p = found ?: return
        result.removeAllViews()
        val card = card(act)
        card.put(row(act).apply {
            put(Avatar(act, p.initials, 52), WRAP_CONTENT, WRAP_CONTENT, end = dp(act, 14))
            put(col(act).apply {
                put(text(act, p.name, T.HEADING))
                put(text(act, listOf(p.headline, p.company).filter { it.isNotBlank() }.joinToString(" · "), T.SMALL, C.mist))
            }, 0, WRAP_CONTENT, 1f)
        })
        result.put(card)

        val theirs = ts.members.values.firstOrNull { it.orgId == orgId && it.userId == p.id && it.status in setOf("active", "invited") }
        val why = when {
            p.id == ts.meId -> "That's you."
            theirs?.status == "active" -> "Already in the organisation."
            theirs != null -> "Already invited, waiting for them to accept."
            else -> null
        }
        if (why != null) { card.put(text(act, why, T.SMALL, C.mist), top = dp(act, 10)); return }

        // Only an owner may make a co-owner, as on MemberPage; nobody is invited as owner.
        val iAmOwner = ts.myMember(orgId)?.role == "owner"
        val roles = listOf("coowner", "head", "pa", "advisor", "member").filter { it != "coowner" || iAmOwner }
        val labels = roles.map { TeamState.roleLabel(it) }
        card.put(text(act, "Role", T.SMALL_STRONG, C.mist), top = dp(act, 16))
        card.put(chips(act, labels, TeamState.roleLabel(role)) { l -> role = roles[labels.indexOf(l)]; draw() }, top = dp(act, 8))
        if (role == "pa") {
            // A PA assists the inviter unless another principal is chosen.
            if (paFor == 0L) paFor = ts.meId
            val who = ts.membersOf(orgId).map { it.userId }
            card.put(listRow(act, "Assistant to", ts.name(paFor), trailing = chevron(act)) {
                act.choose("Assistant to", who.map { ts.name(it) }) { i -> paFor = who[i]; draw() }
            }, top = dp(act, 8))
        }
        card.put(field(act, "Title", jobTitle, "Head of Marketing, CFO…") { jobTitle = it }, top = dp(act, 12))
        card.put(primaryButton(act, "Send invite") {
            call({ it.act("org_invite", mapOf("org_id" to orgId, "helm_id" to p.helmId, "role" to role,
                "title" to jobTitle.trim(), "pa_for" to (if (role == "pa") paFor else 0L))) }) {
                act.toast("Invitation sent to ${p.first}"); act.pop()
            }
        }, top = dp(act, 16))
    }
}
