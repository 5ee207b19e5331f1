/*
 * A horizontal input bar whose typed text is submitted through a send button or the keyboard's
 * Send or Enter key. A text watcher swaps the mic button for the send button whenever the field
 * holds non-blank text, so only one of the two shows at a time. Every submission goes through
 * fire(), which ignores blank text, clears the field, hides the keyboard and only then hands the
 * captured text to onSubmit.
 */
package app.helm

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import app.helm.ui.C
import app.helm.ui.T
import app.helm.ui.dp
import app.helm.ui.dpf
import app.helm.ui.iconButton
import app.helm.ui.put
import app.helm.ui.rounded
import app.helm.ui.style

// ---- command bar: mic icon ↔ send icon, keyboard send action ----

class CommandBar(
    c: Context,
    hint: String,
    private val onSubmit: (String) -> Unit,
    onMic: () -> Unit,
) : LinearLayout(c) {
    val input = EditText(c)
    private val mic = iconButton(c, R.drawable.ic_mic, C.foam, "Speak") { onMic() }
    private val send = iconButton(c, R.drawable.ic_send, C.lamp, "Send command") { fire() }

    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        background = rounded(C.hull, dpf(c, 28), C.rigging, dp(c, 1))
        setPadding(dp(c, 20), 0, dp(c, 4), 0); minimumHeight = dp(c, 56)

        input.hint = hint
        input.setHintTextColor(C.mist)
        style(input, T.BODY)
        input.background = null
        input.isSingleLine = true
        input.imeOptions = EditorInfo.IME_ACTION_SEND
        input.setPadding(0, dp(c, 14), 0, dp(c, 14))
        // keyboard "Send" action (or Enter) submits the command
        input.setOnEditorActionListener { _, actionId, event ->
            val enter = actionId == EditorInfo.IME_ACTION_SEND ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            // Returning true consumes the action, and any other action returns false so the system
            // handles it; Enter counts only on ACTION_DOWN, so the key's up event does not submit
            // a second time.
            if (enter) { fire(); true } else false
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val has = !s.isNullOrBlank()
                mic.visibility = if (has) GONE else VISIBLE
                send.visibility = if (has) VISIBLE else GONE
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Zero width with weight 1 lets the field take all the space left after the two fixed 48dp
        // buttons.
        put(this, input, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        put(this, mic, dp(c, 48), dp(c, 48))
        put(this, send, dp(c, 48), dp(c, 48))
        // Starts hidden because the field starts empty and the watcher only runs once the text
        // changes.
        send.visibility = GONE
    }

    private fun fire() {
        val t = input.text.toString()
        if (t.isBlank()) return
        // Clearing the field fires afterTextChanged, which brings the mic back and hides send.
        input.setText("")
        // dismiss keyboard as part of the send
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(input.windowToken, 0)
        // Called last with the captured t, since the field is already empty by now.
        onSubmit(t)
    }
}
