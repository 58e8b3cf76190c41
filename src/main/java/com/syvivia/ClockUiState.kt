package com.syvivia

/**
 * The clock values the screen shows, kept in ClockViewModel.
 */
data class ClockUiState(
    val deviceCurrentTime: String,
    val updatedAtTime: String,
    val rtcCalibration: String
)
