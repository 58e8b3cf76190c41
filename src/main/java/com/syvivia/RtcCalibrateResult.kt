/*
 * Pairs a ClockResult with the tooSoon flag from one RTC calibration.
 */
package com.syvivia

data class RtcCalibrateResult(
    val clock: ClockResult,
    val tooSoon: Boolean
)
