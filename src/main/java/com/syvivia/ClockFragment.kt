/*
 * Drives a screen that reads, sets and calibrates a device clock over NFC and shows the returned
 * time, update time and RTC calibration. Each bottom button checks NFC first, then hands its
 * operation to nfcWaitDialogAndRun. That method blocks input with a dialog and runs the operation
 * in a coroutine tied to the view. Results go into an activity-scoped view model and are shown
 * right away, and the lastClock observer shows them again when the view is rebuilt. refreshNfcUi
 * runs on view creation, on resume and after each operation, so the buttons track whether NFC is
 * on.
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

class ClockFragment : Fragment(R.layout.fragment_clock) {

    /**
     * Scoped to the activity, so the last reading outlives this fragment's view and is shown again
     * through the lastClock observer.
     */
    private val vm: ClockViewModel by activityViewModels()

    /**
     * These lateinit views are only assigned in onViewCreated, so any helper that touches them
     * must run after binding.
     */
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvUpdatedAt: TextView
    private lateinit var tvRtcCal: TextView
    private lateinit var unitRtcCal: TextView
    private lateinit var tvNfcWarning: TextView

    private lateinit var btnRead: MaterialButton
    private lateinit var btnSetTime: MaterialButton
    private lateinit var btnCalibrateRtc: MaterialButton

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns before any view is bound or any listener is set when the host is not
        // MainActivity.
        val act = activity as? MainActivity ?: return

        // top buttons
        view.findViewById<MaterialButton>(R.id.btnStatus).setOnClickListener { act.triggerMenu(R.id.nav_status) }
        view.findViewById<MaterialButton>(R.id.btnParams).setOnClickListener { act.triggerMenu(R.id.nav_parameters) }

        // bind
        tvCurrentTime = view.findViewById(R.id.tvCurrentTime)
        tvUpdatedAt = view.findViewById(R.id.tvUpdatedAt)
        tvRtcCal = view.findViewById(R.id.tvRtcCal)
        unitRtcCal = view.findViewById(R.id.unitRtcCal)
        tvNfcWarning = view.findViewById(R.id.tvNfcWarning)

        btnRead = view.findViewById(R.id.btnRead)
        btnSetTime = view.findViewById(R.id.btnSetTime)
        btnCalibrateRtc = view.findViewById(R.id.btnCalibrateRtc)

        // Must come after binding, since it writes to the buttons and the warning text.
        refreshNfcUi()

        // observe last clock state
        vm.lastClock.observe(viewLifecycleOwner) { state ->
            state?.let { applyUi(it) }
        }

        // button handlers
        btnRead.setOnClickListener {
            // NFC is checked again at click time because it may have been switched off since the
            // last resume; if it is off, the warning dialog is shown and the buttons are disabled.
            if (!NfcUtils.isNfcAvailableEnabled(requireContext())) { showNfcDisabled(); return@setOnClickListener }
            nfcWaitDialogAndRun(
                title = "Hold near device",
                message = "Keep phone near NFC for 1–3 s…"
            ) {
                val res = ClockNfc.readClock(requireActivity())
                // Saves the result to the view model so it survives view recreation, then paints
                // it at once.
                vm.set(res.deviceCurrentTime, res.updatedAtTime, res.rtcCalibration)
                applyUi(ClockUiState(res.deviceCurrentTime, res.updatedAtTime, res.rtcCalibration))
            }
        }

        btnSetTime.setOnClickListener {
            if (!NfcUtils.isNfcAvailableEnabled(requireContext())) { showNfcDisabled(); return@setOnClickListener }
            // This is the only operation that passes successMessage, so it alone gets the generic
            // success alert after the wait dialog closes.
            nfcWaitDialogAndRun(
                title = "Hold near device",
                message = "Keep phone near NFC for 1–3 s…",
                successMessage = "Time has been set successfully."
            ) {
                val res = ClockNfc.setTime(requireActivity())
                vm.set(res.deviceCurrentTime, res.updatedAtTime, res.rtcCalibration)
                applyUi(ClockUiState(res.deviceCurrentTime, res.updatedAtTime, res.rtcCalibration))
            }
        }

        btnCalibrateRtc.setOnClickListener {
            if (!NfcUtils.isNfcAvailableEnabled(requireContext())) { showNfcDisabled(); return@setOnClickListener }
            nfcWaitDialogAndRun(
                title = "Hold near device",
                message = "Keep phone near NFC for 1–3 s…"
            ) {
                val result = ClockNfc.calibrateRtc(requireActivity())
                vm.set(result.clock.deviceCurrentTime, result.clock.updatedAtTime, result.clock.rtcCalibration)
                applyUi(ClockUiState(result.clock.deviceCurrentTime, result.clock.updatedAtTime, result.clock.rtcCalibration))

                // Runs inside op, so one of these alerts appears only after the exchange returned;
                // an exception skips both and shows the error alert instead.
                if (result.tooSoon) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Success: Calibration skipped")
                        .setMessage("You’ve calibrated the clock less than 30 days ago.\nOnly current time has been updated.")
                        .setPositiveButton("OK", null).show()
                } else {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Success: Calibration started")
                        .setMessage("RTC calibration has started. The device will be in calibration state for ~30 seconds.")
                        .setPositiveButton("OK", null).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshNfcUi()
    }

    /**
     * Enables the three buttons and hides the warning only when NFC is available and enabled;
     * otherwise it does the reverse.
     */
    private fun refreshNfcUi() {
        val on = NfcUtils.isNfcAvailableEnabled(requireContext())
        setBottomEnabled(on)
        tvNfcWarning.visibility = if (on) View.GONE else View.VISIBLE
    }

    private fun showNfcDisabled() {
        NfcUtils.showNfcDisabledDialog(requireContext())
        setBottomEnabled(false)
        tvNfcWarning.visibility = View.VISIBLE
    }

    private fun setBottomEnabled(enabled: Boolean) {
        listOf(btnRead, btnSetTime, btnCalibrateRtc).forEach {
            it.isEnabled = enabled
            // Disabled buttons are dimmed to 60% opacity as well as made unclickable.
            it.alpha = if (enabled) 1f else 0.6f
        }
    }

    private fun applyUi(state: ClockUiState) {
        tvCurrentTime.text = state.deviceCurrentTime
        tvUpdatedAt.text = state.updatedAtTime
        tvRtcCal.text = state.rtcCalibration
        // The unit label is hidden only when the calibration text is exactly "N/A"; any other text
        // shows it.
        unitRtcCal.visibility = if (state.rtcCalibration == "N/A") View.GONE else View.VISIBLE
    }

    /**
     * - show blocking dialog, disable buttons
     * - run NFC op
     * - on error show error alert
     * - always dismiss and refresh; on success show optional success alert
     */
    private fun nfcWaitDialogAndRun(
        title: String,
        message: String,
        successMessage: String? = null,
        op: suspend () -> Unit
    ) {
        val icon = requireContext().getDrawable(R.drawable.nfc)
        // The dialog cannot be cancelled, so the user cannot dismiss it while the operation is
        // still running.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setIcon(icon)
            .setCancelable(false)
            .create()

        // disable buttons
        setBottomEnabled(false)
        dialog.show()

        // The scope is cancelled when the view is destroyed. The CancellationException is rethrown
        // so that a cancel is not reported as a device error.
        viewLifecycleOwner.lifecycleScope.launch {
            var ok = false
            try {
                op()
                ok = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AlertDialog.Builder(requireContext())
                    .setTitle("Error")
                    .setMessage("External device did not accept message. Try again.")
                    .setPositiveButton("OK", null)
                    .show()
            } finally {
                dialog.dismiss()
                // The buttons are enabled again only if NFC is still on; otherwise they stay
                // disabled and the warning shows.
                refreshNfcUi()
                // ok is set only after op returns normally, so a failed op gets the error alert
                // and no success alert.
                if (ok && successMessage != null) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Success")
                        .setMessage(successMessage)
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }
    }
}
