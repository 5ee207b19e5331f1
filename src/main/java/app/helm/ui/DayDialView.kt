/*
 * Draws a 24-hour dial for the day containing `now`, with a working-hours band, hour ticks, one
 * arc per event that overlaps that day, a pointer at the current time, and a center that changes
 * with the voice phase. The setters for events, now, wakeWord and phase call refresh, which
 * rebuilds the spoken description and asks for a redraw; onDraw then reads all the state again to
 * paint. The phase setter also starts or stops the spin animator, whose sweep value moves the arc
 * drawn while thinking or speaking. Attach and detach hooks stop that animator off screen and
 * resume it when needed.
 */
package app.helm.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import app.helm.core.CalendarItem
import app.helm.core.Human
import app.helm.voice.VoicePhase
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.sin

/**
 * The day dial: a 24-hour clock face for "today" with a working-hours band,
 * event arcs and a "now" pointer. Outside a voice turn the center shows the
 * clock; during one it shows a ring that pulses with mic level while
 * listening and carries a spinning arc while thinking or speaking.
 */
class DayDialView(c: Context) : View(c) {
    /**
     * Assigning a new list updates the content description, which counts today's events and names
     * the next one, then redraws.
     */
    var events: List<CalendarItem> = emptyList(); set(v) { field = v; refresh() }
    var now: LocalDateTime = LocalDateTime.now(); set(v) { field = v; refresh() }
    /**
     * Whole hours on the 24-hour face. These have plain setters, so assigning them requests no
     * redraw; the new value shows on the next draw.
     */
    var workStart: Int = 9
    var workEnd: Int = 19
    var wakeWord: String = "hey helm"; set(v) { field = v; refresh() }

    /** 0..1 mic level while listening — scales the halo. */
    var level: Float = 0f; set(v) { field = v; if (phase == VoicePhase.LISTENING) invalidate() }
    /** Text shown in the center during a voice turn. */
    var caption: String = ""; set(v) { field = v; invalidate() }
    /**
     * Only a real change reaches updateSpin and refresh, so setting the same phase twice does not
     * restart anything.
     */
    var phase: VoicePhase = VoicePhase.OFF
        set(v) { if (field != v) { field = v; updateSpin(); refresh() } }

    /**
     * Read once when the view is created, and used by both refresh and onDraw to turn local times
     * into epoch values.
     */
    private val zone = ZoneId.systemDefault()
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = C.rigging; strokeWidth = dpf(c, 1) }
    private val band = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = C.deck; strokeWidth = dpf(c, 15) }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = dpf(c, 1) }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dpf(c, 9); strokeCap = Paint.Cap.ROUND }
    private val needle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.lamp; strokeWidth = dpf(c, 2); strokeCap = Paint.Cap.ROUND }
    private val lampFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.lamp }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.lampDim }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val label = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = C.mist; textSize = sp(11f); textAlign = Paint.Align.CENTER; typeface = Fonts.regular
    }
    private val clockPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = C.foam; textSize = sp(40f); textAlign = Paint.Align.CENTER; typeface = Fonts.readout; letterSpacing = -0.01f
    }
    private val sayPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = C.mist; textSize = sp(13f); typeface = Fonts.regular
    }
    private val capPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = C.foam; textSize = sp(16f); typeface = Fonts.regular
    }
    /**
     * Bounding box of the outer circle, reused on every draw for the band and event arcs.
     */
    private val oval = RectF()
    private var sweep = 0f
    /**
     * Runs 0 to 360 every 1400 ms at constant speed; onDraw uses sweep as the start angle of a 70°
     * arc, so that arc turns once per cycle.
     */
    private val spin = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1400; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener { sweep = it.animatedValue as Float; invalidate() }
    }

    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    init {
        isClickable = true; isFocusable = true
        // Reuses the ripple background so a press shows feedback across the whole round dial.
        background = pressable(null, dpf(c, 999)) // whole dial is one tap target
    }

    private fun refresh() {
        // Uses the same overlap test and next-event rule as onDraw, so what is read aloud matches
        // the arcs on screen.
        contentDescription = run {
            val dayStartEpoch = Human.toEpoch(now.toLocalDate().atStartOfDay(), zone)
            val dayEndEpoch = Human.toEpoch(now.toLocalDate().plusDays(1).atStartOfDay(), zone)
            val todays = events.filter { it.end > dayStartEpoch && it.start < dayEndEpoch }
            val nowEpoch = Human.toEpoch(now, zone)
            // The earliest event that starts strictly after now. An event already in progress is
            // never chosen as next.
            val next = todays.filter { it.start > nowEpoch }.minByOrNull { it.start }
            buildString {
                append("Day dial. ${todays.size} events today. ")
                if (next != null) append("Next: ${next.title} at ${Human.clock(next.start, zone)}. ")
                append(if (phase == VoicePhase.LISTENING) "Listening." else "Tap to speak.")
            }
        }
        invalidate()
    }

    private fun updateSpin() {
        val working = phase == VoicePhase.THINKING || phase == VoicePhase.SPEAKING
        // The isStarted checks stop a running animation from restarting, and leaving the working
        // phases resets sweep, so the next spin starts at the top.
        if (working && !spin.isStarted) spin.start()
        else if (!working && spin.isStarted) { spin.cancel(); sweep = 0f }
    }

    /**
     * Cancels the infinite animator so it stops invalidating a view that is no longer on screen;
     * attaching again starts it while the phase still calls for it.
     */
    override fun onDetachedFromWindow() { spin.cancel(); super.onDetachedFromWindow() }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); updateSpin() }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val w = MeasureSpec.getSize(widthSpec)
        // Takes the full offered width and caps the height at 380 dp, so the dial is never taller
        // than it is wide.
        setMeasuredDimension(w, minOf(w, dp(context, 380)))
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The 22 dp inset leaves room for the hour labels drawn 13 dp outside the circle and for
        // the needle tip 6 dp outside it.
        val outer = minOf(width, height) / 2f - dpf(context, 22)
        val dayStart = now.toLocalDate().atStartOfDay()
        val dayStartEpoch = Human.toEpoch(dayStart, zone)
        val dayEndEpoch = Human.toEpoch(dayStart.plusDays(1), zone)
        val nowEpoch = Human.toEpoch(now, zone)

        oval.set(cx - outer, cy - outer, cx + outer, cy + outer)

        // track
        c.drawCircle(cx, cy, outer, track)
        // working-hours band (arc between workStart and workEnd)
        // The day's own length, so a day the clocks change (23 or 25 hours) still fills one turn.
        fun angle(ep: Long) = ((ep - dayStartEpoch).toFloat() / (dayEndEpoch - dayStartEpoch)) * 360f - 90f
        // Angles are in degrees, clockwise from three o'clock, and the -90 puts midnight at the
        // top. With 9 and 19 the band runs from 45° to 195°, a 150° sweep.
        val wsAngle = (workStart / 24f) * 360f - 90f
        val weAngle = (workEnd / 24f) * 360f - 90f
        c.drawArc(oval, wsAngle, weAngle - wsAngle, false, band)

        // hour ticks + labels
        for (h in 0 until 24) {
            val a = (h / 24f) * 360f - 90f
            // Every sixth hour (0, 6, 12, 18) gets a longer tick in the brighter color and a
            // zero-padded label.
            val major = h % 6 == 0
            tick.color = if (major) C.mist else C.rigging
            val r1 = outer - dpf(context, if (major) 12 else 6)
            c.drawLine(px(cx, a, r1), py(cy, a, r1), px(cx, a, outer - dpf(context, 2)), py(cy, a, outer - dpf(context, 2)), tick)
            // Adding a third of the text size moves the baseline down, so each label sits roughly
            // centered on its point.
            if (major) c.drawText(h.toString().padStart(2, '0'), px(cx, a, outer + dpf(context, 13)), py(cy, a, outer + dpf(context, 13)) + label.textSize / 3, label)
        }

        // events as arcs
        val dayEvents = events.filter { it.end > dayStartEpoch && it.start < dayEndEpoch }
        val next = dayEvents.sortedBy { it.start }.firstOrNull { it.start > nowEpoch }
        for (ev in dayEvents.sortedBy { it.start }) {
            // Events that cross midnight are clipped to the day's bounds, so each arc stays inside
            // one turn.
            val s = angle(maxOf(ev.start, dayStartEpoch)); val e = angle(minOf(ev.end, dayEndEpoch))
            // The order of the cases matters: the next event gets the lamp color even when other
            // rules would also match, and an event still in progress counts as scheduled.
            arc.color = when {
                ev == next -> C.lamp
                ev.end < nowEpoch -> 0x598A9BB3 // past
                else -> 0xB3E8EEF6.toInt() // scheduled
            }
            // The 2° minimum keeps zero-length or very short events visible as a dot.
            c.drawArc(oval, s, maxOf(e - s, 2f), false, arc)
        }

        // now pointer
        val na = angle(nowEpoch)
        // The needle runs from 56% of the radius to 6 dp past the rim, where a dot marks its tip.
        c.drawLine(px(cx, na, outer * .56f), py(cy, na, outer * .56f), px(cx, na, outer + dpf(context, 6)), py(cy, na, outer + dpf(context, 6)), needle)
        c.drawCircle(px(cx, na, outer + dpf(context, 6)), py(cy, na, outer + dpf(context, 6)), dpf(context, 3.5f), lampFill)

        // ── center: clock at rest, a ring on a voice turn ──
        val lampR = outer * .5f
        when (phase) {
            VoicePhase.LISTENING -> {
                // mic level as a pulsing halo + a steady ring
                val r = lampR + dpf(context, 18) * (0.35f + level * 0.65f)
                c.drawCircle(cx, cy, r, halo)
                ring.color = C.lamp; ring.strokeWidth = dpf(context, 2)
                c.drawCircle(cx, cy, lampR, ring)
            }
            VoicePhase.THINKING, VoicePhase.SPEAKING -> {
                // a spinning amber arc on the ring
                ring.color = C.rigging; ring.strokeWidth = dpf(context, 2)
                c.drawCircle(cx, cy, lampR, ring)
                ring.color = C.lamp
                // The arc is 70° long and starts at sweep - 90, so at sweep 0 it begins at the
                // top.
                c.drawArc(RectF(cx - lampR, cy - lampR, cx + lampR, cy + lampR), sweep - 90f, 70f, false, ring)
            }
            else -> { // other phases: a thin, quiet ring
                ring.color = C.rigging; ring.strokeWidth = dpf(context, 1.5f)
                c.drawCircle(cx, cy, lampR, ring)
            }
        }

        // center text: clock plus a hint ("say hey helm" while waiting for the
        // wake word) outside a voice turn; the caption while listening,
        // thinking or speaking
        val maxW = (lampR * 1.6f).toInt().coerceAtLeast(1)
        // Every phase other than these three, including OFF and WAITING_FOR_WAKE, counts as at
        // rest.
        val atRest = phase != VoicePhase.LISTENING && phase != VoicePhase.THINKING && phase != VoicePhase.SPEAKING
        if (atRest) {
            // Gives a 12-hour reading: hour 0 and hour 12 show as 12, and hour 13 shows as 1.
            val h12 = now.hour.let { if (it % 12 == 0) 12 else it % 12 }
            c.drawText("$h12:${now.minute.toString().padStart(2, '0')}", cx, cy + clockPaint.textSize * .2f, clockPaint)
            val hint = if (phase == VoicePhase.WAITING_FOR_WAKE) "Say “$wakeWord”" else "Tap to speak"
            // Up to two lines, with an ellipsis after that, start just below the clock's baseline.
            val lay = StaticLayout.Builder.obtain(hint, 0, hint.length, sayPaint, maxW)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END).build()
            c.save(); c.translate(cx - maxW / 2f, cy + clockPaint.textSize * .5f); lay.draw(c); c.restore()
        } else {
            // A blank caption falls back to a placeholder, so the center is never empty during a
            // turn.
            val text = caption.ifBlank { if (phase == VoicePhase.LISTENING) "Listening…" else "…" }
            val lay = StaticLayout.Builder.obtain(text, 0, text.length, capPaint, maxW)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(4)
                .setEllipsize(TextUtils.TruncateAt.END).build()
            // Moving up by half the layout height centers the caption block, up to four lines, on
            // the dial's center.
            c.save(); c.translate(cx - maxW / 2f, cy - lay.height / 2f); lay.draw(c); c.restore()
        }
    }

    /**
     * Turns a polar point in degrees into screen coordinates. Screen y grows downward, so larger
     * angles go clockwise.
     */
    private fun px(cx: Float, a: Float, r: Float) = cx + r * cos(Math.toRadians(a.toDouble())).toFloat()
    private fun py(cy: Float, a: Float, r: Float) = cy + r * sin(Math.toRadians(a.toDouble())).toFloat()
}
