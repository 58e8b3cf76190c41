package com.syvivia

internal suspend fun com.syvivia.ParametersFragment.readParametersFromNfc() {
    val activity = requireActivity()
    val raw = ParametersNfc.readParameters(activity)
    applyReadToUi(raw)
    // Baseline comes from the just-filled UI, so later marks compare against displayed values.
    updateBaselineFromUi()
    clearAllChangedMarks()
}
