/*
 * Tests E2E sealing: one envelope that Maya seals for three member ids must open for each of them
 * and for nobody else, and any edit or wrong sender key must yield Tampered. The last test runs
 * against the shared test server: a message sealed before a member logs in on a new phone shows as
 * locked there, and the sender's next sync records a key alert and seals for the new key.
 * Identities are made in fields, so each test instance gets new keys and a newly sealed envelope.
 */
package app.helm.team

import app.helm.serverUrl
import app.helm.someone
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class E2ETest {
    private val maya = E2E.newIdentity()
    private val ravi = E2E.newIdentity()
    private val lena = E2E.newIdentity()
    /**
     * Pairs an identity's public encryption and signing keys, the part a recipient checks the
     * sender against.
     */
    private fun keys(i: E2E.Identity) = E2E.PublicKeys(i.encPub, i.sigPub)
    private val text = "Board deck is ready".toByteArray()
    /** Maya (1) writes to herself, Ravi (2) and Lena (3). */
    private val envelope = E2E.seal(text, 1, maya, mapOf(1L to keys(maya), 2L to keys(ravi), 3L to keys(lena)))

    /**
     * The cast means any result other than Ok fails the test instead of comparing text.
     */
    private fun opened(o: E2E.Opened) = String((o as E2E.Opened.Ok).plaintext)

    @Test
    fun sealedOnceOpensForEveryMemberOnly() {
        for ((id, who) in listOf(1L to maya, 2L to ravi, 3L to lena)) {
            // Each recipient opens with its own id and identity, naming Maya's id 1 and her keys
            // as the sender.
            assertEquals("Board deck is ready", opened(E2E.open(envelope, id, who, 1, keys(maya))))
        }
        // Id 4 is not among the recipients, so the result is NotForMe, kept apart from Tampered.
        assertSame(E2E.Opened.NotForMe, E2E.open(envelope, 4, E2E.newIdentity(), 1, keys(maya)))
    }

    @Test
    fun aTamperedEnvelopeIsFlagged() {
        // edit parses the envelope into a mutable map, applies one change and writes it back, so
        // each case alters a single field.
        fun edit(f: (MutableMap<String, Any?>) -> Unit): String {
            @Suppress("UNCHECKED_CAST")
            val m = (Json.obj(envelope).map as Map<String, Any?>).toMutableMap().also(f)
            return Json.write(m)
        }
        // flip XORs the lowest bit of the first decoded byte and re-encodes it, a one-bit change
        // that is still valid Base64.
        fun flip(b64: Any?) = Base64.getDecoder().decode(b64 as String).also { it[0] = (it[0].toInt() xor 1).toByte() }
            .let { Base64.getEncoder().encodeToString(it) }
        val changedText = edit { it["c"] = flip(it["c"]) }
        // Keys of "k" are made strings so recipient 3's entry is found by "3"; only Lena's wrapped
        // key changes, yet Ravi's open must still report Tampered.
        val changedKey = edit { it["k"] = (it["k"] as Map<*, *>).mapKeys { k -> k.key.toString() }.toMutableMap().apply { put("3", flip(get("3"))) } }
        val cases = listOf(
            E2E.open(changedText, 2, ravi, 1, keys(maya)),   // ciphertext changed: the signature fails
            E2E.open(changedText, 2, ravi, 1, null),          // with no keys to check it against
            E2E.open(envelope, 2, ravi, 1, null),             // unchanged, but the sender's keys are unknown
            E2E.open(changedKey, 2, ravi, 1, keys(maya)),    // someone else's wrapped key changed
            E2E.open(envelope, 2, ravi, 1, keys(lena)),       // signed by someone other than the sender
            E2E.open(envelope, 2, ravi, 3, keys(maya)),       // passed off as another sender's
            E2E.open(edit { it.remove("k") }, 2, ravi, 1, keys(maya)),
        )
        // The index in the message names which case failed.
        cases.forEachIndexed { i, o -> assertSame("case $i", E2E.Opened.Tampered, o) }
    }

    @Test
    fun aMessageSealedForAnOlderPhoneShowsLockedAndThePeerIsAlerted() {
        val a = someone("Maya Chen"); val b = someone("Ravi Kumar")
        // Ravi asks to connect and Maya accepts, which is needed before the direct chat below can
        // be opened.
        val conn = b.act("club_request", mapOf("helm_id" to a.state.me!!.helmId)).long("connection_id")
        a.act("club_respond", mapOf("connection_id" to conn, "accept" to true))
        val conv = b.directChat(a.state.meId)
        b.send(conv, "Sealed for your old phone")
        val before = b.safetyCode(a.state.meId)

        // A new TeamClient logged in with Maya's Helm ID acts as her new phone, holding a key
        // other than the one Ravi sealed for.
        val newPhone = TeamClient(serverUrl).apply { login(a.state.me!!.helmId, "correct horse"); sync() }
        val msg = newPhone.state.messages[conv]!!.single()
        // The message sealed for the old key arrives as locked with empty text instead of failing
        // the sync.
        assertEquals(listOf("locked", ""), listOf(msg.state, msg.text))

        // Ravi's phone learns the new key on its next sync, flags it, and seals for it from then on.
        b.sync()
        assertTrue(a.state.meId in b.state.keyAlerts)
        // The safety code changes along with Maya's key, so comparing it with the earlier value
        // shows the switch.
        assertNotEquals(before, b.safetyCode(a.state.meId))
        b.send(conv, "And this one for the new phone")
        newPhone.sync()
        // After Ravi's sync, the newest message opens on the new phone.
        assertEquals("And this one for the new phone", newPhone.state.messages[conv]!!.last().text)
    }
}
