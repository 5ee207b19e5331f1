/*
 * Covers the organisation screens on MainActivity: creating an org, inviting by Helm ID, declining
 * and joining, leaving, member roles and approver rights, projects and departments with heads, and
 * the activity log. Each test signs up the phone first, then uses someone() clients as the other
 * members. The phone's view comes from TeamRepo.current, and another client's view only after its
 * sync(). Most presses go through tap and await, because pages and dialog lists fill in only after
 * the server replies.
 */
package app.helm

import app.helm.phone.field
import app.helm.phone.press
import app.helm.phone.visibleText
import app.helm.team.TeamClient
import app.helm.team.TeamRepo
import app.helm.ui.InvitePage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeamTest {
    @Before fun setUp() { freshApp(); signUp() }

    private fun me() = TeamRepo.current.meId
    private fun TeamClient.me() = state.meId

    /**
     * single throws unless exactly one membership row matches, so a missing or duplicated row
     * fails the test.
     */
    private fun memberOf(org: Long, user: Long) = TeamRepo.current.members.values.single { it.orgId == org && it.userId == user }

    @Test
    fun createsAnOrgInvitesByHelmIdAndRemovesAMember() {
        val ravi = someone("Ravi Kumar")
        val act = launch()
        press(act, "Team")
        press(act, "Create organisation")
        field(act, "Organisation name").setText("Bluefin Labs")
        press(act, "Create")
        await("the org") { TeamRepo.current.org?.name == "Bluefin Labs" }
        val org = TeamRepo.current.org!!.id
        // The user who creates the org becomes its owner.
        assertEquals("owner", memberOf(org, me()).role)

        tap(act, "Invite by Helm ID")
        field(act, "Helm ID").setText(ravi.state.me!!.helmId)
        press(act, "Find")
        // Send invite appears only after the Find lookup returns, hence tap rather than press.
        tap(act, "Send invite")
        // The invite page closing shows the server accepted the invite.
        await("invite sent") { act.stackTop() !is InvitePage }
        ravi.sync()
        assertEquals(org, ravi.state.orgInvites.single().id)
        // The ravi client accepts on its own side, and the phone learns of it at the next syncMe.
        ravi.act("org_respond", mapOf("org_id" to org, "accept" to true))

        syncMe()
        tap(act, "Ravi Kumar")
        tap(act, "Remove from organisation")
        press(act, "Remove")
        // A removed member keeps its row with status removed, which memberOf relies on.
        await("removed") { memberOf(org, ravi.me()).status == "removed" }
        ravi.sync()
        assertEquals("removed", ravi.state.orgs[org]?.myStatus)
    }

    @Test
    fun declinesThenJoinsAnInviteAndLeaves() {
        val lena = someone("Lena Park")
        // The lena client owns this org, so the phone is only invited, with the advisor role.
        val org = lena.act("org_create", mapOf("name" to "Acme", "title" to "CEO")).long("org_id")
        val invite = mapOf("org_id" to org, "helm_id" to TeamRepo.current.me!!.helmId, "role" to "advisor")
        lena.act("org_invite", invite)
        syncMe()
        val act = launch()
        press(act, "Team")
        await("the invite") { visibleText(act).contains("Lena Park invited you to Acme") }
        press(act, "Decline")
        // After declining, the org stays in the phone's list with status declined.
        await("declined") { TeamRepo.current.orgs[org]?.myStatus == "declined" }

        // Sending the same invite again after a decline must offer Join once more.
        lena.act("org_invite", invite)
        syncMe()
        tap(act, "Join")
        await("joined") { TeamRepo.current.org?.id == org }
        lena.sync()
        assertEquals("active", lena.state.members.values.single { it.orgId == org && it.userId == me() }.status)

        // The member list labels the phone's own user with "(you)".
        tap(act, "Maya Chen (you)")
        tap(act, "Leave organisation")
        press(act, "Leave")
        await("left") { TeamRepo.current.orgs[org]?.myStatus == "left" }
        lena.sync()
        assertEquals("left", lena.state.members.values.single { it.orgId == org && it.userId == me() }.status)
    }

    @Test
    fun memberPageSetsRoleAssistantTitleAndApprover() {
        val ravi = someone("Ravi Kumar"); val lena = someone("Lena Park")
        // This phone owns the org, so it may edit the other members' settings.
        val org = orgOf(TeamRepo.client, ravi, lena)
        val act = launch()
        press(act, "Team")
        tap(act, "Ravi Kumar")
        tap(act, "Role")
        tap(act, "Personal assistant")
        await("made PA") { memberOf(org, ravi.me()).role == "pa" }
        // Making ravi a personal assistant sets paFor to the user who made the change, here this
        // phone's user.
        assertEquals(me(), memberOf(org, ravi.me()).paFor)

        tap(act, "Assistant to")
        tap(act, "Lena Park")
        // Picking another member moves paFor to lena's id.
        await("assists Lena") { memberOf(org, ravi.me()).paFor == lena.me() }

        tap(act, "Title")
        field(act, "Head of Marketing").setText("Chief of staff")
        press(act, "Save")
        await("titled") { memberOf(org, ravi.me()).title == "Chief of staff" }

        press(act, "Can approve expenses")
        await("approver") { memberOf(org, ravi.me()).canApprove }

        ravi.sync()
        val mine = ravi.state.myMember(org)!!
        assertEquals(listOf("pa", "Chief of staff", true), listOf(mine.role, mine.title, mine.canApprove))
        // The lena client lists ravi among its assistants only after it syncs.
        assertEquals(ravi.me(), lena.apply { sync() }.state.myPas().single())
    }

    @Test
    fun projectsAndDepartmentsWithHeads() {
        val ravi = someone("Ravi Kumar")
        val org = orgOf(TeamRepo.client, ravi)
        val act = launch()
        press(act, "Team")
        tap(act, "Add project")
        field(act, "Larkspur, a brand, a business unit…").setText("Larkspur")
        press(act, "Add")
        // singleOrNull is null if there is no project or more than one, so the wait holds only for
        // exactly one named Larkspur.
        await("project") { TeamRepo.current.projectsOf(org).singleOrNull()?.name == "Larkspur" }
        tap(act, "+ Add department")
        field(act, "Marketing, Finance, Operations…").setText("Growth")
        press(act, "Add")
        await("department") { TeamRepo.current.depts.values.any { it.name == "Growth" } }
        // single: the org has no other department.
        val dept = TeamRepo.current.depts.values.single().id

        tap(act, "Growth")
        tap(act, "Add person")
        tap(act, "Ravi Kumar")
        // The first person in a department without a head becomes its head.
        await("head") { TeamRepo.current.deptMembersOf(dept).singleOrNull()?.isHead == true }
        // The page marks the head as "Head of Growth".
        await("shown as head") { visibleText(act).contains("Head of Growth") }
        ravi.sync()
        // Adding a person also gives the ravi client the department conversation, matched by
        // refType dept and the department id.
        assertTrue(ravi.state.visibleConvs().any { it.refType == "dept" && it.refId == dept })

        tap(act, "Ravi Kumar")
        tap(act, "Make a member")
        // Make a member clears the head flag but keeps the person in the department.
        await("member") { TeamRepo.current.deptMembersOf(dept).single().isHead == false }
    }

    @Test
    fun auditLogShowsWhoDidWhat() {
        val ravi = someone("Ravi Kumar")
        orgOf(TeamRepo.client, ravi)
        val act = launch()
        press(act, "Team")
        tap(act, "Activity log")
        // Log lines name the acting user first.
        await("the log") { visibleText(act).contains("Maya Chen created the organisation") }
        val shown = visibleText(act)
        assertTrue(shown.contains("Maya Chen invited"))
        assertTrue(shown.contains("Ravi Kumar joined"))
    }
}
