package com.syvivia

/**
 * What a clock exchange returns; every value is already formatted for display.
 */
data class ClockResult(
    val deviceCurrentTime: String,
    val updatedAtTime: String,
    val rtcCalibration: String
)
