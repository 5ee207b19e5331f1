/*
 * Draws a fixed-size circular badge: a filled disc, a 1.5dp outline and up to two uppercase
 * characters of the label centred inside. group picks the fill colour and lit picks the outline
 * colour.
 */
package app.helm.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** A circle showing the first two characters of the label. */
class Avatar(c: Context, private val label: String, private val sizeDp: Int = 40,
             private val lit: Boolean = false, private val group: Boolean = false) : View(c) {
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (group) C.deck else C.hull }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dpf(c, 1.5f)
        color = if (lit) C.lamp else C.rigging }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = C.foam; textAlign = Paint.Align.CENTER
        typeface = Fonts.medium; textSize = dpf(c, sizeDp * 0.36f) }

    /**
     * The badge is hidden from accessibility services.
     */
    init { contentDescription = null; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    /**
     * Parent constraints are ignored, and the view always asks for a sizeDp square.
     */
    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(dp(context, sizeDp), dp(context, sizeDp))

    override fun onDraw(cv: Canvas) {
        // Only width is used for the radius, which relies on the square size that onMeasure
        // requests.
        val r = width / 2f
        // The 1dp inset keeps the 1.5dp stroke, which is centred on the circle, from being clipped
        // at the view edge.
        cv.drawCircle(r, r, r - dpf(context, 1), bg)
        cv.drawCircle(r, r, r - dpf(context, 1), ring)
        // "ann" becomes "AN", and a blank label becomes "·".
        val initials = label.take(2).uppercase().ifBlank { "·" }
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the glyphs sit vertically centred on r.
        cv.drawText(initials, r, r - (txt.descent() + txt.ascent()) / 2, txt)
    }
}
