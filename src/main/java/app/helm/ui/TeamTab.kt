/*
 * Builds the Team tab from the shared team state: pending organisation invitations, then either an
 * onboarding prompt or the selected organisation's switcher, summary line, quick links, project
 * and department cards, and leadership list. Each update() call rebuilds every child of the
 * content column from scratch, but only when a signature string built from the state differs from
 * the previous one. Controls for renaming, adding projects and departments, the activity log and
 * inviting appear only when ts.isAdmin holds for the organisation. Edits are sent as named actions
 * with a parameter map through call, and memberRow and selectOrg are helpers used while building.
 */
package app.helm.ui

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.R
import app.helm.core.Human

/**
 * Team: the organisation picker, its projects and departments, and its leadership.
 */
class TeamTab(act: MainActivity) : Screen(act) {
  private val content = col(act)
  override val view: ScrollView = scroller(content, padTop = 8)
  /**
   * Signature of the state behind the current views; an empty value means the next update always
   * rebuilds.
   */
  private var sig = ""

  override fun update() {
    val ts = this.ts
    val org = ts.org
    // The key combines collection hash codes (tasks for the Tasks link's count), the
    // pending-approval count and the selected org id; switching org alone changes it even when no
    // data moved.
    val key = listOf(ts.orgs.hashCode(), ts.members.hashCode(), ts.projects.hashCode(), ts.depts.hashCode(),
        ts.deptMembers.hashCode(), ts.allPendingApprovals().size, ts.people.hashCode(), ts.tasks.hashCode(), org?.id).joinToString("|")
    // Returning here leaves the existing views untouched when nothing in the key changed.
    if (key == sig) return
    sig = key
    content.removeAllViews()

    // -- Header --------------------------------------------------------
    content.put(tabHeader(act, org?.name ?: "Team",
        iconButton(act, R.drawable.ic_mic, C.foam, "Speak a command") { act.onMic() },
        iconButton(act, R.drawable.ic_plus, C.foam, "New organisation") { act.push(OrgCreatePage(act)) }))

    // -- Invitations ---------------------------------------------------
    for (invite in ts.orgInvites) {
      // Looks for my own "invited" membership row in that organisation; when none exists the
      // inviter falls back to the organisation owner and the role to invite.myRole.
      val myRow = ts.members.values.firstOrNull { it.orgId == invite.id && it.userId == ts.meId && it.status == "invited" }
      val c = card(act)
      c.put(act.text("${ts.name(myRow?.invitedBy ?: invite.ownerId)} invited you to ${invite.name}", T.BODY_STRONG))
      c.put(act.text("Role: ${app.helm.team.TeamState.roleLabel(myRow?.role ?: invite.myRole)}" +
          (myRow?.title?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""), T.SMALL, C.mist), mt = dp(act, 2))
      val br = row(act)
      br.put(act.primaryButton("Join") {
        // Only an accepted invite has a success callback, which switches the selection to the
        // joined organisation; declining sends the action with no follow-up.
        call({ it.act("org_respond", mapOf("org_id" to invite.id, "accept" to true)) }) { selectOrg(invite.id) }
      }, lp = WRAP_CONTENT, lh = WRAP_CONTENT, mr = dp(act, 8))
      br.put(quietButton(act, "Decline") {
        call { it.act("org_respond", mapOf("org_id" to invite.id, "accept" to false)) }
      }, lp = WRAP_CONTENT, lh = WRAP_CONTENT)
      c.put(br, mt = dp(act, 12))
      content.put(c, mb = dp(act, 12))
    }

    // -- No organisation yet -------------------------------------------
    if (org == null) {
      content.put(act.text("Bring your leadership into one private room.", T.HEADING), mt = dp(act, 8))
      content.put(act.text(
          "Create your organisation, add projects and departments, then invite your co-founders, department " +
          "heads and PA by their Helm ID. Works the same for a family business, a startup or a large company.",
          T.BODY, C.mist), mt = dp(act, 8))
      content.put(act.primaryButton("Create organisation") { act.push(OrgCreatePage(act)) },
          lp = MATCH_PARENT, lh = WRAP_CONTENT, mt = dp(act, 20))
      // Shows an empty ID when the signed-in person is not loaded yet.
      content.put(act.text("Joining someone else's? Share your Helm ID with them: ${ts.me?.helmId ?: ""}",
          T.SMALL, C.mist), mt = dp(act, 16))
      return
    }

    // -- Organisation switcher -----------------------------------------
    if (ts.activeOrgs.size > 1) {
      val bar = FrameLayout(act).apply {
        // Chips carry names, so the tap is mapped back to the first organisation with that name;
        // clearing sig forces the refresh to rebuild regardless of the key.
        addView(chips(act, ts.activeOrgs.map { it.name }, org.name) { name ->
          ts.activeOrgs.firstOrNull { it.name == name }?.let { selectOrg(it.id); sig = ""; act.refresh() }
        })
      }
      content.put(bar, mb = dp(act, 8))
    }

    // A null membership yields roleLabel of an empty role and no title.
    val me = ts.myMember(org.id)
    content.put(act.text(buildString {
      append(app.helm.team.TeamState.roleLabel(me?.role ?: ""))
      me?.title?.takeIf { it.isNotBlank() }?.let { append(" · $it") }
      append(" · ${Human.plural(ts.membersOf(org.id).size, "person", "people")}")
    }, T.SMALL, C.mist))

    // -- Quick links ---------------------------------------------------
    // Activity log is shown to admins only.
    val links = FlowLayout(act, dp(act, 8))
    // The badge counts only this organisation's pending approvals, while the key uses the count
    // across all organisations.
    links.addView(quickLink(act, "Expenses", ts.pendingApprovals(org.id).size) { act.push(ExpensesPage(act)) })
    links.addView(quickLink(act, "Reports", 0) { act.push(ReportsPage(act)) })
    // Counts every unfinished task from myTasks; no organisation filter is applied here.
    links.addView(quickLink(act, "Tasks", ts.myTasks().count { !it.done }) { act.push(TasksPage(act)) })
    if (ts.isAdmin(org.id)) links.addView(quickLink(act, "Activity log", 0) { act.push(AuditPage(act, org.id)) })
    content.put(links, mt = dp(act, 14))

    // -- Projects and departments --------------------------------------
    content.put(sectionTitle(act, "Projects"))
    val projs = ts.projectsOf(org.id)
    if (projs.isEmpty()) content.put(empty(
        if (ts.isAdmin(org.id)) "Add a project, like your company or a brand, then its departments." else "No projects yet."))
    for (project in projs) {
      val pc = card(act)
      val ph = row(act)
      // Zero width with weight 1 lets the name fill the row and pushes Rename to the right edge.
      ph.put(act.text(project.name, T.BODY_STRONG), lp = 0, lh = WRAP_CONTENT, lw = 1f)
      if (ts.isAdmin(org.id)) ph.put(act.text("Rename", T.SMALL_STRONG, C.mist).apply {
        setPadding(dp(act, 8), dp(act, 8), dp(act, 8), dp(act, 8))
        // The prompt is prefilled with the current name, and the entered text is sent as the new
        // name.
        setOnClickListener { act.ask("Rename project", "Name", project.name) { n ->
          call { it.act("project_update", mapOf("project_id" to project.id, "name" to n)) } } }
      }, lp = WRAP_CONTENT, lh = WRAP_CONTENT)
      pc.put(ph)

      val deps = ts.deptsOf(project.id)
      if (deps.isEmpty()) pc.put(act.text("No departments yet", T.SMALL, C.mist), mt = dp(act, 4))
      for (dept in deps) {
        val dm = ts.deptMembersOf(dept.id)
        // Heads are shown by first name; with heads Ann and Raj the subtitle reads "Head: Ann, Raj
        // · " followed by the member count, and with no heads only the count remains.
        val heads = dm.filter { it.isHead }.joinToString(", ") { ts.first(it.userId) }
        val sub = listOfNotNull(heads.takeIf { it.isNotBlank() }?.let { "Head: $it" },
            Human.plural(ts.deptMembersOf(dept.id).size, "person", "people")).joinToString(" · ")
        pc.put(act.listRow(dept.name, sub, null, chevron(act)) { act.push(DeptPage(act, dept.id)) })
      }
      // Admins get an inline link that asks for a name and creates the department in this project.
      if (ts.isAdmin(org.id)) pc.put(act.text("+ Add department", T.SMALL_STRONG, C.lamp).apply {
        setPadding(0, dp(act, 10), 0, dp(act, 4))
        setOnClickListener { act.ask("New department in ${project.name}", "Marketing, Finance, Operations…",
            action = "Add") { n -> call { it.act("dept_create", mapOf("project_id" to project.id, "name" to n)) } } }
      })
      content.put(pc, mb = dp(act, 10))
    }
    if (ts.isAdmin(org.id)) {
      content.put(quietButton(act, "Add project") {
        act.ask("New project", "Larkspur, a brand, a business unit…", action = "Add") { n ->
          call { it.act("project_create", mapOf("org_id" to org.id, "name" to n)) } } }, lp = WRAP_CONTENT, lh = WRAP_CONTENT)
    }

    // -- Leadership -----------------------------------------------------
    content.put(sectionTitle(act, "Leadership"))
    // Every member of the organisation gets a tappable row from memberRow.
    for (m in ts.membersOf(org.id)) content.put(memberRow(ts, m))

    val invited = ts.invitedIn(org.id)
    if (invited.isNotEmpty()) {
      content.put(act.text("Invited", T.SMALL_STRONG, C.mist), mt = dp(act, 12))
      // Invited rows have no click handler and use "?" initials when the person is unknown.
      for (m in invited) content.put(
          act.listRow(ts.name(m.userId), "${app.helm.team.TeamState.roleLabel(m.role)} · waiting to accept",
              Avatar(act, ts.person(m.userId)?.initials ?: "?", 36)))
    }

    if (ts.isAdmin(org.id)) {
      content.put(act.primaryButton("Invite by Helm ID") { act.push(InvitePage(act, org.id)) },
          lp = MATCH_PARENT, lh = WRAP_CONTENT, mt = dp(act, 16))
    }
  }

  /** A leadership member row; tapping it opens their profile. */
  private fun memberRow(ts: app.helm.team.TeamState, m: app.helm.team.Member): View {
    val pe = ts.person(m.userId)
    // Blank parts are dropped before joining, so an empty title or a non-approver never leaves a
    // stray separator; a PA with paFor 12 reads as the role label plus " for " and that person's
    // first name.
    val detail = listOf(
        app.helm.team.TeamState.roleLabel(m.role) + if (m.role == "pa" && m.paFor > 0) " for ${ts.first(m.paFor)}" else "",
        m.title,
        if (m.canApprove && m.role != "owner") "approves expenses" else "",
    ).filter { it.isNotBlank() }.joinToString(" · ")
    // The signed-in member is marked "(you)", and members whose person record is missing are shown
    // as "Someone".
    val name = when {
        m.userId == ts.meId -> "${pe?.name ?: "You"} (you)"
        pe != null -> pe.name
        else -> "Someone"
    }
    return act.listRow(name, detail, Avatar(act, pe?.initials ?: "?", 40), chevron(act)) {
      act.push(MemberPage(act, m.id))
    }
  }

  /**
   * Delegates the selection to TeamRepo so the rest of the app sees the same chosen organisation.
   */
  private fun selectOrg(id: Long) = app.helm.team.TeamRepo.selectOrg(id)
}
