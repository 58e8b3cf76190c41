/*
 * Runs an NFC operation while a wait dialog is shown, and turns any failure except cancellation
 * into an error dialog.
 */
package com.syvivia

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CancellationException

internal suspend fun ParametersFragment.nfcWaitDialogAndRun(
    block: suspend () -> Unit,
    dlg: AlertDialog
) {
    try {
        block()
    } catch (e: CancellationException) {
        // Leaving the screen cancels the wait; that is no device error.
        throw e
    } catch (e: Throwable) {
        AlertDialog.Builder(requireContext())
            .setTitle("Error")
            .setMessage("External device did not accept message. Try again.")
            .setPositiveButton("OK", null)
            .show()
    } finally {
        // Because this is in finally, the wait dialog is dismissed and checkNfcAndApply is called
        // whether block succeeded, failed or was cancelled.
        dlg.dismiss()
        checkNfcAndApply()
    }
}
