/*
 * Builds a scrollable profile page for one user and rebuilds it on each update call by clearing
 * the column and refilling it from the team state ts. The connection status with this user, and
 * whether they share an active organisation with me, decide which message, connect, security and
 * remove controls appear. Handlers send server actions through call, then push a chat page, pop
 * this page or show a toast.
 */
package app.helm.ui

import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import app.helm.MainActivity
import app.helm.team.Person
import app.helm.team.TeamRepo

class PersonPage(act: MainActivity, val userId: Long) : Screen(act) {
    override val title = "Profile"
    private val content = act.col()
    override val view = scroller(content)

    override fun update() {
        // A missing person leaves only the empty notice, and the early return skips every section
        // below.
        val p = ts.person(userId) ?: run {
            content.removeAllViews()
            content.put(empty("Profile not available."))
            return
        }
        // Clearing first stops repeated updates from stacking duplicate views.
        content.removeAllViews()
        content.put(profileHeader(p))

        val connection = ts.connectionWith(userId)
        // Members of a shared organisation may message without a connection.
        val shareOrg = ts.activeOrgs.any { o -> ts.membersOf(o.id).any { it.userId == userId } }
        if (shareOrg || connection?.status == "accepted") {
            content.put(act.primaryButton("Message") {
                call({ c -> c.directChat(userId) }, { act.push(ChatPage(act, it)) })
            }, WRAP_CONTENT, WRAP_CONTENT, top = act.dp(16))
        }

        when {
            connection?.status == "accepted" -> content.put(
                act.quietButton("Introduce to a connection") { introduce(p) },
                WRAP_CONTENT, WRAP_CONTENT, top = act.dp(8),
            )
            // Branch order matters: a pending connection for which mineOk(ts.meId) holds shows the
            // waiting text, while every other pending connection falls through to the accept
            // button.
            connection?.status == "pending" && connection.mineOk(ts.meId) -> content.put(
                act.text("Request sent. Waiting for ${p.first} to accept.", T.SMALL, C.mist),
                top = act.dp(12),
            )
            connection?.status == "pending" -> content.put(act.primaryButton("Accept request") {
                call({ c -> c.act("club_respond", mapOf("connection_id" to connection.id, "accept" to true)) })
            }, WRAP_CONTENT, WRAP_CONTENT, top = act.dp(12))
            else -> content.put(
                act.quietButton("Connect in the club") { requestTo(p) },
                WRAP_CONTENT, WRAP_CONTENT, top = act.dp(8),
            )
        }

        // The section is added only when a non-null code comes back for this user.
        safetyCode(userId)?.let { code ->
            content.put(act.sectionTitle("Security code"))
            content.put(act.text(code, T.READOUT_S), top = act.dp(2))
            content.put(
                act.text(
                    "If this matches the code on ${p.first}'s phone, your chats are private between you.",
                    T.SMALL, C.mist,
                ),
                top = act.dp(6),
            )
        }

        // Only accepted connections get the remove link; after the removal succeeds the page pops
        // itself.
        if (connection?.status == "accepted") {
            content.put(act.text("Remove connection", T.SMALL_STRONG, C.mist).apply {
                setPadding(0, act.dp(24), 0, act.dp(8))
                setOnClickListener {
                    act.confirm(
                        "Remove ${p.first}?",
                        "You won't be able to message each other unless you share an organisation.",
                        "Remove",
                    ) {
                        call({ c -> c.act("club_remove", mapOf("connection_id" to connection.id)) }, { act.pop() })
                    }
                }
            })
        }
    }

    private fun profileHeader(p: Person): View {
        val box = act.col()
        val row = act.row()
        row.put(Avatar(act, p.initials, 64), WRAP_CONTENT, WRAP_CONTENT, right = act.dp(16))
        val info = act.col()
        info.put(act.text(p.name, T.TITLE))
        // Blank parts become null and are dropped, so headline "Founder" with a blank company
        // shows just "Founder" with no dangling separator.
        val role = listOfNotNull(p.headline.ifBlank { null }, p.company.ifBlank { null })
        info.put(act.text(role.joinToString(" \u00b7 "), T.SMALL, C.mist))
        if (p.city.isNotBlank()) info.put(act.text(p.city, T.SMALL, C.mist))
        // Width 0 with weight 1 lets the info column fill the row width left beside the avatar.
        row.put(info, 0, WRAP_CONTENT, 1f)
        box.put(row)
        if (p.bio.isNotBlank()) box.put(act.text(p.bio, T.BODY), top = act.dp(12))
        box.put(act.text(p.helmId, T.SMALL_STRONG, C.lamp), top = act.dp(10))
        return box
    }

    private fun requestTo(p: Person) {
        act.ask(
            "Note to ${p.first}", "Where you met, why you'd like to connect", ok = "Send request",
        ) { note ->
            call({ c -> c.act("club_request", mapOf("helm_id" to p.helmId, "note" to note)) },
                { act.toast("Request sent") })
        }
    }

    private fun introduce(p: Person) {
        // Candidates are my other accepted connections, minus anyone who already has an accepted
        // or pending connection with p, matched as an unordered aId/bId pair.
        val others = ts.connected.filter { it != p.id }
            .filter { ts.connectionWith(it)?.status == "accepted" }
            .filter { o -> ts.connections.values.none { setOf(it.aId, it.bId) == setOf(o, p.id) && it.status in setOf("accepted", "pending") } }
        if (others.isEmpty()) {
            act.toast("No other connections to introduce ${p.first} to yet")
            return
        }
        // i indexes the name list, which is built in the same order as others, so others[i] is the
        // chosen user.
        act.choose("Introduce ${p.first} to", others.map { ts.name(it) }) { i ->
            act.ask(
                "Why should they meet?", "Both building in fintech; worth a coffee", ok = "Introduce",
            ) { note ->
                call({ c -> c.act("club_intro", mapOf("user_a" to p.id, "user_b" to others[i], "note" to note)) },
                    { act.toast("Introduction sent. They'll both need to accept.") })
            }
        }
    }

    private fun safetyCode(uid: Long): String? = TeamRepo.client.safetyCode(uid)
}
