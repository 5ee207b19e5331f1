/*
 * Draws a 6dp-high pill-shaped bar that fills the available width: a full-width track with a fill
 * drawn over it from the left, highlighted when lit.
 */
package app.helm.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** A slim rounded bar. fraction 0..1. */
class Bar(c: Context, private val fraction: Float, private val lit: Boolean) : View(c) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.rigging }
    private val fill  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (lit) C.lamp else C.mist }

    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(MeasureSpec.getSize(w), dp(context, 6))

    override fun onDraw(cv: Canvas) {
        // A corner radius of half the height makes both ends semicircular.
        val r = height / 2f
        cv.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), r, r, track)
        // The fraction is clamped to 0.02..1, so zero still shows a sliver (6px on a 300px bar)
        // and values above 1 fill the bar.
        cv.drawRoundRect(RectF(0f, 0f, width * fraction.coerceIn(0.02f, 1f), height.toFloat()), r, r, fill)
    }
}
