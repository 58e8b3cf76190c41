package com.syvivia

import androidx.appcompat.app.AlertDialog

internal suspend fun com.syvivia.ParametersFragment.nfcWaitDialogAndRun(
    block: suspend () -> Unit,
    dlg: AlertDialog
) {
    try {
        block()
    } catch (e: Throwable) {
        AlertDialog.Builder(requireContext())
            .setTitle("Error")
            .setMessage("External device did not accept message. Try again.")
            .setPositiveButton("OK", null)
            .show()
    } finally {
        // Runs after success and failure alike, so the wait dialog always closes and NFC state is
        // rechecked.
        dlg.dismiss()
        checkNfcAndApply()
    }
}
