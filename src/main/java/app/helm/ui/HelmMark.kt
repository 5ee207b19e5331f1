/*
 * Draws a fixed emblem scaled from the view's shorter side: a stroked ring, eight spokes radiating
 * outside it, and a filled centre dot.
 */
package app.helm.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * The Helm mark — an eight-spoke compass on a ring, the top spoke highlighted,
 * drawn as vectors so it stays crisp at every size.
 */
class HelmMark(c: Context) : View(c) {
    private val ring = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE; color = C.rigging
    }
    private val spoke = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        .apply { strokeCap = android.graphics.Paint.Cap.ROUND }
    private val core = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        .apply { color = C.lamp }

    override fun onDraw(c: Canvas) {
        // The shorter side keeps the mark round in non-square views; a 200×100 view gives s=100
        // and a ring radius of 34.
        val s = minOf(width, height).toFloat()
        val cx = width / 2f; val cy = height / 2f
        val r = s * 0.34f
        // Stroke widths are reset on every draw so they follow size changes.
        ring.strokeWidth = s * 0.03f; spoke.strokeWidth = s * 0.03f
        c.drawCircle(cx, cy, r, ring)
        for (i in 0 until 8) {
            val a = Math.toRadians(i * 45.0)
            // Spokes start just outside the ring; even indices reach 1.42r and odd ones 1.22r.
            val r1 = r * 1.08f; val r2 = r * (if (i % 2 == 0) 1.42f else 1.22f)
            spoke.color = if (i == 0) C.lamp else C.mist
            // Canvas y grows downward, so subtracting cos puts angle 0 at the top.
            c.drawLine(cx + r1 * Math.sin(a).toFloat(), cy - r1 * Math.cos(a).toFloat(),
                cx + r2 * Math.sin(a).toFloat(), cy - r2 * Math.cos(a).toFloat(), spoke)
        }
        c.drawCircle(cx, cy, r * 0.34f, core)
    }
}
