/*
 * Draws a Monday-first month calendar directly on a canvas and turns taps into date picks. Setting
 * month, selected or busy triggers a redraw. onDraw and onTouchEvent both map cells from
 * firstCell(), the Monday on or before the 1st, across a fixed grid of six weeks. A released touch
 * is turned back into a cell, which becomes selected and is passed to onPick.
 */
package app.helm.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import java.time.LocalDate
import java.time.YearMonth

/** A real month grid (Monday-first): day numbers, tap to pick, today ringed, scheduled days
 *  dotted. Drawn straight on a canvas. */
@SuppressLint("ViewConstructor")
class MonthView(ctx: Context, private val onPick: (LocalDate) -> Unit) : View(ctx) {
    var month: YearMonth = YearMonth.now(); set(v) { field = v; invalidate() }
    var selected: LocalDate = LocalDate.now(); set(v) { field = v; invalidate() }
    var busy: Set<LocalDate> = emptySet(); set(v) { field = v; invalidate() }

    /**
     * These getters recompute the dp value on every read.
     */
    private val rowH get() = dpf(context, 46)
    private val headH get() = dpf(context, 28)
    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Fonts.regular; textSize = dpf(ctx, 15) }
    private val head = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Fonts.medium; textSize = dpf(ctx, 12); color = C.mist }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = C.lamp }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dpf(ctx, 1.5f); color = C.mist }
    private val dotP = Paint(Paint.ANTI_ALIAS_FLAG)

    init { isClickable = true; contentDescription = "Month calendar" }

    override fun onMeasure(w: Int, h: Int) {
        // Width comes from the parent as given. Height is always the header plus six rows, so it
        // stays the same from month to month.
        setMeasuredDimension(MeasureSpec.getSize(w), (headH + rowH * 6).toInt())
    }

    private fun firstCell(): LocalDate {
        val f = month.atDay(1)
        // Gives days back to Monday. Monday (1) maps to 0 and Sunday (7) to 6, so a month starting
        // on Thursday (4) steps back 3 days.
        return f.minusDays(((f.dayOfWeek.value + 6) % 7).toLong())
    }

    override fun onDraw(cv: Canvas) {
        val colW = width / 7f
        listOf("M", "T", "W", "T", "F", "S", "S").forEachIndexed { i, d ->
            cv.drawText(d, i * colW + colW / 2, headH * 0.65f, head)
        }
        val first = firstCell()
        val today = LocalDate.now()
        // 42 cells is six weeks. A 31-day month starting on Sunday needs 6 + 31 = 37 cells, so
        // every month fits.
        for (i in 0 until 42) {
            val d = first.plusDays(i.toLong())
            val cx = i % 7 * colW + colW / 2
            val cy = headH + rowH * (i / 7) + rowH / 2
            // The circle is raised 4dp above the cell centre to leave room for the busy dot below
            // it.
            val circleY = cy - dpf(context, 4)
            val radius = dpf(context, 16)
            val inMonth = d.month == month.month
            // Selection is checked before today, so a selected today gets the fill and no ring.
            when {
                d == selected -> { cv.drawCircle(cx, circleY, radius, fill); num.color = C.abyss }
                d == today -> { cv.drawCircle(cx, circleY, radius, ring); num.color = C.foam }
                else -> num.color = if (inMonth) C.foam else 0x558A9BB3
            }
            // ascent is negative and descent positive, so this offset centres the digits
            // vertically on circleY.
            cv.drawText(d.dayOfMonth.toString(), cx, circleY - (num.descent() + num.ascent()) / 2, num)
            if (d in busy && d != selected) {
                dotP.color = if (inMonth) C.lamp else 0x55F2B33D
                cv.drawCircle(cx, circleY + radius + dpf(context, 4), dpf(context, 2.5f), dotP)
            }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Only a release below the header picks a date; everything else is still consumed.
        if (e.action == MotionEvent.ACTION_UP && e.y > headH) {
            // Clamping keeps edge touches inside the grid; x equal to width gives 7, which becomes
            // 6. The row is clamped the same way.
            val col = (e.x / (width / 7f)).toInt().coerceIn(0, 6)
            val row = ((e.y - headH) / rowH).toInt().coerceIn(0, 5)
            // For example, row 1 and column 2 give 9 days after the first cell.
            val d = firstCell().plusDays((row * 7 + col).toLong())
            selected = d; onPick(d); performClick()
        }
        // Returning true for every event, including ACTION_DOWN, is what lets the view receive the
        // later ACTION_UP.
        return true
    }

    override fun performClick(): Boolean { return super.performClick() }
}
