package app.helm.team

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** How a sync reply becomes the local team state, and how that state is saved and read back. */
class TeamStateTest {
    /**
     * This matches the reply's me.id, so message 51 counts as my own.
     */
    private val me = 7L

    /** A sync reply as the server words it: per-viewer fields, a Long `joined` and a whole-number amount. */
    private val reply = Json.obj("""{"ok":true,"cursor":42,"more":false,
        "me":{"id":7,"helm_id":"HLM-AAAA-BBBB","name":"Maya Chen","pubkey":"k1","key_ver":1},
        "people":[{"id":9,"helm_id":"HLM-CCCC-DDDD","name":"Ravi Kumar","pubkey":"r1"}],
        "orgs":[{"id":3,"name":"Bluefin","kind":"company","owner_id":7,"currency":"INR","deleted":false,
                 "my_status":"active","my_role":"owner","my_member_id":11}],
        "conversations":[{"id":5,"kind":"direct","title":"","org_id":0,"ref_type":"direct","ref_id":0,"created_by":9,
                 "created":1000,"deleted":false,"left_chat":false,"read_ver":4,"muted":true,"joined":1700000000123}],
        "expenses":[{"id":20,"org_id":3,"user_id":9,"amount":40,"category":"Travel","status":"pending","created":5},
                    {"id":21,"org_id":3,"user_id":9,"amount":12.5,"created":6}],
        "notifications":[{"id":30,"kind":"club_request","title":"Ravi Kumar wants to connect","ref_type":"connection",
                 "ref_id":2,"actor_id":9,"created":7,"seen":false}],
        "messages":[{"id":50,"conv_id":5,"sender_id":9,"client_id":"r-1","created":2000,"ver":6,"body":"sealed"},
                    {"id":51,"conv_id":5,"sender_id":7,"client_id":"m-1","created":2100,"ver":7,"body":"mine"}]}""")

    private val opened = mutableListOf<String>()
    /**
     * It records each body it is asked to open and marks the text, so tests see which rows were
     * opened.
     */
    private val open: TeamState.(Msg, String) -> Msg = { m, body -> opened += body; m.copy(text = "opened $body") }

    @Test
    fun mergeMapsFieldsAndMatchesMyOwnEcho() {
        // My message is still on screen as sent from this phone, waiting for its echo.
        val before = TeamState(meId = me, cursor = 50)
            .withPending(Msg(-1, 5, me, "m-1", 2050, Long.MAX_VALUE, false, "On my way", "sending"))
        // The pending row has id -1 and version Long.MAX_VALUE. It is matched to echo 51 by client
        // id "m-1", not by id.
        val (s, got) = before.merge(reply, open)

        assertEquals("Maya Chen", s.me?.name)
        assertEquals("Ravi Kumar", s.name(9))
        val org = s.orgs.getValue(3)
        assertEquals(listOf("active", "owner", 11L), listOf(org.myStatus, org.myRole, org.myMemberId))
        val conv = s.convs.getValue(5)
        assertEquals(1700000000123L, conv.joined)
        assertEquals(4L, conv.readVer)
        assertTrue(conv.muted && !conv.left)
        // A whole-number JSON amount still reads as a Double.
        assertEquals(40.0, s.expenses.getValue(20).amount, 0.0)
        assertEquals(12.5, s.expenses.getValue(21).amount, 0.0)
        // Row 21 has no status field and reads as pending.
        assertEquals("pending", s.expenses.getValue(21).status)

        // The echo replaces the pending bubble, keeps its text and is not opened or announced.
        val msgs = s.messages.getValue(5)
        assertEquals(listOf(50L, 51L), msgs.map { it.id })
        assertEquals(listOf("opened sealed", "On my way"), msgs.map { it.text })
        assertEquals("ok", msgs[1].state)
        assertEquals(listOf("sealed"), opened)
        assertEquals(listOf(50L), got.messages.map { it.id })
        assertEquals(listOf(30L), got.notifs.map { it.id })
        // The reply's cursor 42 is behind the held 50, and the cursor stays at 50.
        assertEquals(50L, s.cursor)

        // The same rows again: nothing new, and a changed key raises an alert.
        val again = Json.obj(reply.toString().replace("\"r1\"", "\"r2\""))
        val (s2, got2) = s.merge(again, open)
        // The third list holds people whose key changed. Repeated rows bring no messages or
        // notifications.
        assertEquals(Arrivals(emptyList(), emptyList(), listOf(9L)), got2)
        assertEquals(setOf(9L), s2.keyAlerts)
        // Rows already held are not added twice.
        assertEquals(2, s2.messages.getValue(5).size)
    }

    @Test
    fun savedStateReadsBackTheSame() {
        val (merged, _) = TeamState(meId = me, selectedOrgId = 3).merge(reply, open)
        val s = merged.withPending(Msg(-2, 5, me, "m-2", 3000, Long.MAX_VALUE, true, "Sending", "sending"))
        val back = TeamState.fromJson(TeamState.toJson(s))
        // A message still sending when saved did not go out: it comes back as failed, to retry.
        val expected = s.markPending(5, "m-2", "failed")
        assertEquals(expected, back)
        assertEquals("failed", back.messages.getValue(5).last().state)
    }
}
