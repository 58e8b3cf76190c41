/*
 * Carries one status reading: two integer mode codes, with the other device values kept as display
 * strings.
 */
package com.syvivia

data class StatusReadResult(
    val mode: Int,
    val submode: Int,
    val setValue: String,
    val setUnit: String,
    val erval: String,
    val pressurePa: String,
    val fanPercent: String,
    val inState: String,
    val outState: String,
    val fwVersion: String,
    val sensorCalPa: String
)
