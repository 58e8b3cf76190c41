/*
 * Sends the UI values over NFC, then makes them the new unmarked baseline and confirms.
 */
package com.syvivia

import androidx.appcompat.app.AlertDialog

internal suspend fun ParametersFragment.writeParametersFromUi() {
    val data = collectDataFromUi()
    // If this throws, nothing below runs, so the baseline and the marks stay as they were.
    ParametersNfc.writeParameters(requireActivity(), data)
    updateBaselineFromUi()
    clearAllChangedMarks()
    AlertDialog.Builder(requireContext())
        .setTitle("Success")
        .setMessage("Parameters were written successfully.")
        .setPositiveButton("OK", null)
        .show()
}
