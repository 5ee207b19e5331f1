/*
 * Bundles a computed value with display, spoken and optional detail text.
 */
package app.helm.core

data class CalcResult(
    val value: Double,
    val display: String,
    val spoken: String,
    val detail: String = ""
)
