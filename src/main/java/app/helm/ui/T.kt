package app.helm.ui

import android.graphics.Typeface

/**
 * Type scale tokens: font size and line height in sp, the typeface and the letter tracking.
 *
 * [face] is a thunk rather than a stored Typeface, so the typeface is only looked up
 * from [Fonts] when it is needed.
 */
enum class T(
    val sp: Float,
    val lineSp: Float,
    val face: () -> Typeface,
    val tracking: Float = 0f,
) {
    /**
     * Tracking is negative here, tightening letter spacing on the largest size; entries that omit
     * it keep the default 0f.
     */
    READOUT(40f, 44f, { Fonts.readout }, tracking = -0.01f),
    /**
     * Shares READOUT's typeface at a smaller size and uses normal tracking.
     */
    READOUT_S(26f, 30f, { Fonts.readout }),
    TITLE(26f, 32f, { Fonts.semibold }, tracking = -0.01f),

    HEADING(18f, 24f, { Fonts.semibold }),
    BODY(16f, 23f, { Fonts.regular }),
    BODY_STRONG(16f, 23f, { Fonts.medium }),
    SMALL(13f, 18f, { Fonts.regular }),
    SMALL_STRONG(13f, 18f, { Fonts.medium }),
}
