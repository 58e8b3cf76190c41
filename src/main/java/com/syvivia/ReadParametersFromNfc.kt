/*
 * Reads device parameters over NFC into the UI, then resets the baseline and clears the change
 * marks.
 */
package com.syvivia

internal suspend fun ParametersFragment.readParametersFromNfc() {
    val raw = ParametersNfc.readParameters(requireActivity())
    applyReadToUi(raw)
    updateBaselineFromUi()
    clearAllChangedMarks()
}
