package app.helm.ui

/** The app's colours. */
object C {
    /**
     * Values with an FF alpha overflow Int as literals, hence toInt().
     */
    const val abyss    = 0xFF0A1220.toInt()
    const val hull     = 0xFF121C2E.toInt()
    const val deck     = 0xFF18243A.toInt()
    const val rigging  = 0xFF22324A.toInt()
    const val foam     = 0xFFE8EEF6.toInt()
    const val mist     = 0xFF8A9BB3.toInt()
    /**
     * Colours are ARGB; the leading byte is alpha, so 0x22 is about 13% opacity.
     */
    const val ripple   = 0x22E8EEF6          // foam at low alpha
    const val lampDim  = 0x33F2B33D          // lamp at 20% alpha
    const val lamp     = 0xFFF2B33D.toInt()
    const val coral    = 0xFFFF7A6B.toInt()
}
