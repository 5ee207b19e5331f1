package app.helm.ui

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

// Read on every use so a change of the device's time zone is picked up.
private val zone: ZoneId
    get() = ZoneId.systemDefault()

/**
 * Converts epoch milliseconds to local wall-clock time in the current device zone.
 */
internal fun toLdt(ms: Long) = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), zone)
