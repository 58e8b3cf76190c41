package com.syvivia

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

object NfcUtils {

    /** False when the phone has no NFC adapter or NFC is switched off. */
    fun isNfcAvailableEnabled(context: Context): Boolean =
        NfcAdapter.getDefaultAdapter(context)?.isEnabled == true

    /** Tells the user that NFC is off; Settings opens the system NFC settings. */
    fun showNfcDisabledDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle("NFC is off")
            .setMessage("Turn on NFC to talk to the device.")
            .setPositiveButton("Settings") { _, _ ->
                context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
