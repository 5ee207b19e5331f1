/*
 * Places children left to right in rows, starting a new row when the next child would pass the
 * available width. onMeasure and onLayout run the same wrapping walk, so onLayout depends on the
 * sizes measured in onMeasure, and both must keep the same wrap rule.
 */
package app.helm.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Tiny wrapping container — arranges children left-to-right and wraps rows.
 */
class FlowLayout(c: Context, private val gapPx: Int) : ViewGroup(c) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxW = MeasureSpec.getSize(widthMeasureSpec)
        var x = 0
        var y = 0
        var rowH = 0
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            child.measure(
                MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            // The x > 0 check means a child wider than the row never leaves an empty row before
            // it. Example: maxW 100, gap 10, widths 60 and 50: x becomes 70, 70 + 50 > 100, so the
            // second child wraps.
            if (x > 0 && x + child.measuredWidth > maxW) {
                y += rowH + gapPx
                x = 0
                rowH = 0
            }
            x += child.measuredWidth + gapPx
            rowH = maxOf(rowH, child.measuredHeight)
        }
        // The gap is added only between rows, so no gap is counted below the last row.
        setMeasuredDimension(maxW, y + rowH)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The width comes from the assigned bounds, not the spec, so wrapping follows the final
        // size.
        val maxW = r - l
        var x = 0
        var y = 0
        var rowH = 0
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            if (x > 0 && x + child.measuredWidth > maxW) {
                y += rowH + gapPx
                x = 0
                rowH = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + gapPx
            rowH = maxOf(rowH, child.measuredHeight)
        }
    }
}
