/*
 * A 44dp tap target that draws a filled circle with a tick when on and a plain ring when off. Each
 * click flips the state, rewrites the spoken label, redraws and only then calls onToggle.
 */
package app.helm.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** Custom-drawn completion dot that toggles an item between done and not done. */
class CheckDot(
    c: Context, checked: Boolean, private val label: String, onToggle: () -> Unit
) : View(c) {
    /**
     * Starts from checked and changes only on click. onToggle receives no value, so callers must
     * track the new state themselves.
     */
    private var on = checked
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = c.dpf(1.5f)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.lamp }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = c.dpf(2.2f)
        color = C.abyss; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    init {
        isClickable = true
        // The label names what the next tap does, and each tap turns it round.
        contentDescription = action()
        background = pressable(null, c.dpf(22))
        setOnClickListener { on = !on; contentDescription = action(); invalidate(); onToggle() }
    }

    private fun action() = "Mark $label as ${if (on) "not done" else "done"}"

    /**
     * Ignores the parent's constraints and is always a 44dp square.
     */
    override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(dp(44), dp(44))

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f; val r = context.dpf(11)
        if (on) {
            c.drawCircle(cx, cy, r, fill)
            // With r = 22px, s = 11, so the tick runs from (cx−11, cy) to (cx−2.2, cy+7.7) to
            // (cx+11, cy−6.6).
            val s = r * 0.5f
            val p = Path().apply {
                moveTo(cx - s, cy); lineTo(cx - s * 0.2f, cy + s * 0.7f); lineTo(cx + s, cy - s * 0.6f)
            }
            c.drawPath(p, tick)
        } else {
            ring.color = C.mist
            c.drawCircle(cx, cy, r, ring)
        }
    }
}
