package app.helm.ui

import android.content.Context
import android.graphics.Typeface
import app.helm.R

/**
 * Loads the bundled fonts once.
 *
 * The UI font is Instrument Sans, the readout font is Unbounded. A font that
 * fails to load falls back to the matching system default.
 */
object Fonts {

    /**
     * Reading these before init throws UninitializedPropertyAccessException.
     */
    lateinit var regular: Typeface
    lateinit var medium: Typeface
    lateinit var semibold: Typeface
    lateinit var readout: Typeface

    private var ready = false

    fun init(c: Context) {
        // Repeat calls do nothing, so the first Context's resources decide the fonts.
        if (ready) return
        val res = c.resources
        regular = runCatching { res.getFont(R.font.instrument_sans_regular) }
            .getOrDefault(Typeface.DEFAULT)
        medium = runCatching { res.getFont(R.font.instrument_sans_medium) }
            .getOrDefault(Typeface.DEFAULT)
        semibold = runCatching { res.getFont(R.font.instrument_sans_semibold) }
            .getOrDefault(Typeface.DEFAULT_BOLD)
        readout = runCatching { res.getFont(R.font.unbounded_light) }
            .getOrDefault(Typeface.DEFAULT)
        ready = true
    }
}
