package app.helm.ui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.helm.MainActivity
import app.helm.team.TeamClient
import app.helm.team.TeamRepo
import app.helm.team.TeamState

/**
 * A full-screen page that builds its own view.
 */
abstract class Screen(val act: MainActivity) {
    open val title: String = ""

    open val actions: List<Triple<Int, String, () -> Unit>> = emptyList()

    open fun onHide() {}
    open fun onShow() {}
    open fun update() {}
    abstract val view: View

    /**
     * Read on every access, so a screen sees whichever team state TeamRepo holds now, not the one
     * present at construction.
     */
    protected val ts: TeamState get() = TeamRepo.current

    protected fun scroller(content: LinearLayout, padTop: Int = 12): ScrollView {
        val sv = ScrollView(act).apply {
            isVerticalScrollBarEnabled = false
            isFillViewport = true
        }
        content.setPadding(dp(act, 20), dp(act, padTop), dp(act, 20), dp(act, 40))
        // A WRAP_CONTENT height lets the content grow past the viewport so the ScrollView can
        // scroll it.
        sv.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return sv
    }

    protected fun empty(msg: String): TextView =
        act.text(msg, T.BODY, C.mist).apply { setPadding(0, dp(act, 12), 0, dp(act, 12)) }

    /** Run a server call through TeamRepo; toast on error, then refresh. */
    protected fun <T> call(work: (TeamClient) -> T, ok: (T) -> Unit = {}) {
        TeamRepo.run(work) { r ->
            r.onSuccess { ok(it) }
                .onFailure { act.toast(TeamRepo.friendly(it)) }
            // Refresh runs after both success and failure, so the screen redraws even when the
            // call failed.
            act.refresh()
        }
    }

    /** [call] with no success step, so a trailing lambda is the work: `call { it.act(…) }`. */
    protected fun <T> call(work: (TeamClient) -> T) = call(work) {}
}
