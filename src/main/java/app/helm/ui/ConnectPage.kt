/*
 * Looks up a person by the typed ID through the "lookup" API call and shows them on a card. If
 * they are neither the current user nor an accepted connection, the card adds a note field and a
 * button that sends "club_request" and then calls act.pop().
 */
package app.helm.ui

import android.text.InputType
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ScrollView
import app.helm.MainActivity
import app.helm.team.TeamState

class ConnectPage(act: MainActivity) : Screen(act) {
    override val title = "Connect"

    private val content = col(act)
    override val view: ScrollView = scroller(content)

    /**
     * The field callbacks update helmId and note on each edit, and the requests read them when
     * they are built.
     */
    private var helmId = ""
    private var note = ""
    private val result = col(act)

    init {
        content.put(text(act, "Enter the Helm ID they shared with you.", T.BODY, C.mist))
        content.put(field(act, "Helm ID", helmId, "HLM-XXXX-XXXX", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) { helmId = it }, mt = dp(act, 14))
        content.put(primaryButton(act, "Find") { find() }, w = WRAP_CONTENT, h = WRAP_CONTENT, mt = dp(act, 12))
        content.put(result, mt = dp(act, 16))
    }

    private fun find() {
        result.removeAllViews()
        // The !! throws when the response has no "person" object.
        call({ it.api.call("lookup", mapOf("helm_id" to helmId)).obj("person")!! }) { o ->
            val p = TeamState.person(o)
            result.removeAllViews()
            val card = card(act)
            val top = row(act)
            top.put(Avatar(act, p.initials, 52), w = WRAP_CONTENT, h = WRAP_CONTENT, mr = dp(act, 14))
            val info = col(act)
            info.put(text(act, p.name, T.HEADING))
            // Blank values are dropped, so a person with only a city shows just the city, with no
            // separator dots.
            val parts = listOf(p.headline, p.company, p.city).filter { it.isNotBlank() }
            info.put(text(act, parts.joinToString(" · "), T.SMALL, C.mist))
            top.put(info, w = 0, h = WRAP_CONTENT, weight = 1f)
            card.put(top)

            val already = ts.connectionWith(p.id)
            // The self check comes first, so the user's own card never offers a request.
            when {
                p.id == ts.meId ->
                    card.put(text(act, "That's you.", T.SMALL, C.mist), mt = dp(act, 10))
                already?.status == "accepted" ->
                    card.put(text(act, "You're already connected.", T.SMALL, C.lamp), mt = dp(act, 10))
                else -> {
                    card.put(field(act, "Add a note", note, "We met at the founders dinner in Bengaluru") { note = it }, mt = dp(act, 12))
                    card.put(primaryButton(act, "Send request") {
                        call({ it.act("club_request", mapOf("helm_id" to p.helmId, "note" to note)) }) { r ->
                            act.toast(if (r.str("status") == "accepted") "Connected with ${p.first}" else "Request sent to ${p.first}")
                            act.pop()
                        }
                    }, w = WRAP_CONTENT, h = WRAP_CONTENT, mt = dp(act, 12))
                }
            }
            result.put(card)
        }
    }
}
