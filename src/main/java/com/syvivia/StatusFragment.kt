/*
 * Shows the last status read over NFC from an external device and lets the user read a fresh
 * status or start sensor calibration. The activity-scoped view model holds the latest
 * StatusReadResult, and the fragment fills its text fields from it both through an observer and
 * again on resume. Both NFC actions follow the same sequence: check that NFC is usable, disable
 * the two bottom buttons, show a non-cancelable "hold near device" dialog, and run the NFC call in
 * a coroutine tied to the view lifecycle. A finally block then dismisses the dialog and recomputes
 * the button state from the current NFC setting. The view fields must be bound in onViewCreated
 * before refreshNfcUi or applyStatusToUi touches them.
 */
package com.syvivia

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class StatusFragment : Fragment(R.layout.fragment_status) {

    /**
     * Scoped to the host activity, so the last read status outlives this fragment's view and is
     * shown again when the user comes back to this screen.
     */
    private val vm: StatusViewModel by activityViewModels()

    private lateinit var tvMode: TextView
    private lateinit var tvSubmode: TextView
    private lateinit var tvSet: TextView
    private lateinit var unitSet: TextView
    private lateinit var tvErval: TextView
    private lateinit var tvPressure: TextView
    private lateinit var tvFan: TextView
    private lateinit var tvInState: TextView
    private lateinit var tvOutState: TextView
    private lateinit var tvSensorCal: TextView
    private lateinit var tvFw: TextView

    private lateinit var tvNfcWarning: TextView

    private lateinit var btnReadStatus: MaterialButton
    private lateinit var btnCalibrate: MaterialButton

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shortcut buttons need MainActivity.triggerMenu; with any other host, everything
        // below is skipped, including view binding and listeners.
        val act = (activity as? MainActivity) ?: return

        // Shortcuts to other screens
        view.findViewById<MaterialButton>(R.id.btnClock).setOnClickListener {
            act.triggerMenu(R.id.nav_clock)
        }
        view.findViewById<MaterialButton>(R.id.btnParams).setOnClickListener {
            act.triggerMenu(R.id.nav_parameters)
        }

        // Bind views
        tvMode         = view.findViewById(R.id.tvMode)
        tvSubmode      = view.findViewById(R.id.tvSubmode)
        tvSet          = view.findViewById(R.id.tvSet)
        unitSet        = view.findViewById(R.id.unitSet)
        tvErval        = view.findViewById(R.id.tvErval)
        tvPressure     = view.findViewById(R.id.tvPressure)
        tvFan          = view.findViewById(R.id.tvFan)
        tvInState      = view.findViewById(R.id.tvInState)
        tvOutState     = view.findViewById(R.id.tvOutState)
        tvSensorCal    = view.findViewById(R.id.tvSensorCal)
        tvFw           = view.findViewById(R.id.tvFw)
        tvNfcWarning   = view.findViewById(R.id.tvNfcWarning)

        btnReadStatus = view.findViewById(R.id.btnReadStatus)
        btnCalibrate  = view.findViewById(R.id.btnCalibrate)

        // Initial UI state
        refreshNfcUi()

        // Show last known status
        vm.lastStatus.observe(viewLifecycleOwner) { data ->
            if (data != null) applyStatusToUi(data)
        }

        // Actions
        btnReadStatus.setOnClickListener {
            // NFC is checked again on each click because the setting can change while the screen
            // is open; if it fails, the dialog is shown and both buttons are disabled.
            if (!NfcUtils.isNfcAvailableEnabled(requireContext())) { showNfcDisabled(); return@setOnClickListener }
            readStatus()
        }
        btnCalibrate.setOnClickListener {
            if (!NfcUtils.isNfcAvailableEnabled(requireContext())) { showNfcDisabled(); return@setOnClickListener }
            confirmAndCalibrate()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshNfcUi()
        // Applies the stored status directly, in addition to the observer, so the fields match the
        // view model after returning to this screen.
        vm.lastStatus.value?.let { applyStatusToUi(it) }
    }

    /**
     * A single check drives both buttons and the warning: when NFC is usable the buttons are
     * enabled at full opacity and the warning is hidden; otherwise the buttons are disabled and
     * the warning is shown.
     */
    private fun refreshNfcUi() {
        val nfcOk = NfcUtils.isNfcAvailableEnabled(requireContext())
        setBottomBarEnabled(nfcOk)
        tvNfcWarning.visibility = if (nfcOk) View.GONE else View.VISIBLE
    }

    private fun showNfcDisabled() {
        NfcUtils.showNfcDisabledDialog(requireContext())
        setBottomBarEnabled(false)
        tvNfcWarning.visibility = View.VISIBLE
    }

    private fun setBottomBarEnabled(enabled: Boolean) {
        btnReadStatus.isEnabled = enabled
        btnReadStatus.alpha = if (enabled) 1f else 0.6f
        btnCalibrate.isEnabled = enabled
        // Gives the same result as the line for the read button: 0.6 when disabled and 1 when
        // enabled.
        btnCalibrate.alpha = if (!enabled) 0.6f else 1f
    }

    private fun readStatus() {
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle("Hold near device")
            .setMessage("Keep phone near NFC for 1–3 s…")
            .setCancelable(false)
            .setIcon(R.drawable.nfc)
            .create()
        // Disabling both buttons before the read stops a second NFC operation from starting while
        // this one runs; refreshNfcUi in the finally block turns them back on.
        setBottomBarEnabled(false)
        dlg.show()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val data = StatusNfc.readStatus(requireActivity())
                // The view model is updated before the UI so the stored copy always matches what
                // is displayed.
                vm.set(data)
                applyStatusToUi(data)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                AlertDialog.Builder(requireContext())
                    .setTitle("Error")
                    .setMessage("External device did not accept message. Try again.")
                    .setPositiveButton("OK", null)
                    .show()
            } finally {
                // Runs on success, error and cancellation alike, so the progress dialog is always
                // removed and the button state is recomputed.
                dlg.dismiss()
                refreshNfcUi()
            }
        }
    }

    /**
     * Calibration starts only after the user presses OK; Cancel closes the dialog and does nothing
     * else.
     */
    private fun confirmAndCalibrate() {
        AlertDialog.Builder(requireContext())
            .setTitle("Confirm calibration")
            .setMessage("This action will start sensor calibration. Disconnect all pressure hoses from device.")
            .setPositiveButton("OK") { _, _ -> calibrateSensor() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun calibrateSensor() {
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle("Hold near device")
            .setMessage("Keep phone near NFC for 1–3 s…")
            .setCancelable(false)
            .setIcon(R.drawable.nfc)
            .create()
        setBottomBarEnabled(false)
        dlg.show()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A false result and a thrown error lead to the same error message; only true
                // shows the success dialog.
                val ok = StatusNfc.calibrateSensor(requireActivity())
                if (ok) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Success")
                        .setMessage("Device is in calibration mode for ~30 seconds.")
                        .setPositiveButton("OK", null)
                        .show()
                } else {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Error")
                        .setMessage("External device did not accept message. Try again.")
                        .setPositiveButton("OK", null)
                        .show()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                AlertDialog.Builder(requireContext())
                    .setTitle("Error")
                    .setMessage("External device did not accept message. Try again.")
                    .setPositiveButton("OK", null)
                    .show()
            } finally {
                dlg.dismiss()
                refreshNfcUi()
            }
        }
    }

    // ---- UI population helpers ----
    private fun modeLabel(m: Int): String = when (m) {
        // Codes 0 to 2 get names; any other code is shown as its number, so 7 appears as "7".
        0 -> "Off"
        1 -> "Manual"
        2 -> "Auto"
        else -> m.toString()
    }

    /**
     * Codes 0 to 5 get names; any other code falls through to its number as text.
     */
    private fun submodeLabel(s: Int): String = when (s) {
        0 -> "Off"
        1 -> "Set 1"
        2 -> "Set 2"
        3 -> "Purge"
        4 -> "Boost"
        5 -> "Erval"
        else -> s.toString()
    }

    /**
     * Every field is overwritten on each call, so no text from an earlier read remains. Apart from
     * mode and submode, the values arrive as ready-made strings.
     */
    private fun applyStatusToUi(data: StatusReadResult) {
        tvMode.text = modeLabel(data.mode)
        tvSubmode.text = submodeLabel(data.submode)
        tvSet.text = data.setValue
        unitSet.text = data.setUnit
        // The unit label is hidden only when the unit is exactly "N/A"; any other string is shown
        // next to the set value.
        unitSet.visibility = if (data.setUnit == "N/A") View.GONE else View.VISIBLE

        tvErval.text = data.erval
        tvPressure.text = data.pressurePa
        tvFan.text = data.fanPercent
        tvInState.text = data.inState
        tvOutState.text = data.outState
        tvSensorCal.text = data.sensorCalPa
        tvFw.text = data.fwVersion
    }
}
