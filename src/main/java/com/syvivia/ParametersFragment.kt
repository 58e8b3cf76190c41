/*
 * Shows and edits a device's parameter set (timers, A0 limits, two setpoints, boost, input/output
 * options, Modbus) and moves it between the screen, JSON files and NFC reads and writes. Widget
 * listeners compare each field with the `baseline` snapshot and tint changed fields. Restore,
 * import, save and first display set the widgets, then call updateBaselineFromUi and
 * clearAllChangedMarks, so the loaded values count as unchanged. Picker times live in the timer
 * and boost hour/minute fields, not in the widgets, and import, restore and NFC reads update them
 * together with the text. Export and NFC write read the widgets back, converting on the way:
 * Modbus baud moves between spinner position and a 1-based index, boost frequency between position
 * and device value, and pressures split into two bytes for JSON.
 */
package com.syvivia

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ParametersFragment : Fragment() {

    // ===== Tabs =====
    private lateinit var btnClock: View
    private lateinit var btnStatus: View
    private lateinit var btnParams: View

    // ===== Icons =====
    private lateinit var ivRestore: View
    private lateinit var ivImport: View
    private lateinit var ivSave: View
    private lateinit var ivShare: View
    /**
     * Shown whenever NFC is absent or switched off; only checkNfcAndApply hides it again, and only
     * once the adapter reports itself enabled.
     */
    private lateinit var tvNfcWarning: TextView

    // ===== Bottom buttons =====
    private lateinit var btnRead: MaterialButton
    private lateinit var btnWrite: MaterialButton

    // ===== Widgets =====
    private lateinit var spTimerMode: Spinner
    /**
     * Internal rather than private like most widgets, so code in the same module outside this
     * class can reach them; the time setter objects are handed the whole fragment.
     */
    internal lateinit var btnTimerOn: TextView
    internal lateinit var btnTimerOff: TextView

    private lateinit var etA0Max: EditText
    private lateinit var etA0Min: EditText

    private lateinit var swSet1Mode: Switch
    private lateinit var tvSet1ModeLabel: TextView
    private lateinit var etSet1Pressure: EditText
    private lateinit var etSet1Power: EditText

    private lateinit var swSet2Mode: Switch
    private lateinit var tvSet2ModeLabel: TextView
    private lateinit var etSet2Pressure: EditText
    private lateinit var etSet2Power: EditText

    private lateinit var spBoostFrequency: Spinner
    private lateinit var etBoostDuration: EditText
    internal lateinit var btnBoostActivation: TextView

    private lateinit var swErval: Switch
    private lateinit var tvErvalLabel: TextView
    private lateinit var swOut: Switch
    private lateinit var tvOutLabel: TextView
    private lateinit var swInLevel: Switch
    private lateinit var tvInLevelLabel: TextView
    private lateinit var spInMode: Spinner
    private lateinit var swDst: Switch
    private lateinit var tvDstLabel: TextView

    private lateinit var spModbusBaud: Spinner
    private lateinit var etModbusAddress: EditText
    private lateinit var spModbusAccess: Spinner

    private var nfcAlertShown = false

    /**
     * Scoped to the activity, so the model outlives this fragment's view, and its lastParams can
     * refill the screen when the view is created again.
     */
    private val vm: ParametersViewModel by activityViewModels()

    // ===== Baseline (Reset state) =====
    internal data class Baseline(
        var timerMode: Int = Defaults.TIMER_MODE,
        var timerOnH: Int = Defaults.TIMER_ON_H,
        var timerOnM: Int = Defaults.TIMER_ON_M,
        var timerOffH: Int = Defaults.TIMER_OFF_H,
        var timerOffM: Int = Defaults.TIMER_OFF_M,

        var a0Max: Int = Defaults.A0_MAX,
        var a0Min: Int = Defaults.A0_MIN,

        var set1ModeAuto: Boolean = Defaults.SET1_MODE_AUTO,
        var set1Pressure: Int = Defaults.SET1_PRESSURE,
        var set1Power: Int = Defaults.SET1_POWER,

        var set2ModeAuto: Boolean = Defaults.SET2_MODE_AUTO,
        var set2Pressure: Int = Defaults.SET2_PRESSURE,
        var set2Power: Int = Defaults.SET2_POWER,

        var boostFrequency: Int = Defaults.BOOST_FREQUENCY, // 0=OFF,1..30=1–30 days,255=ON
        var boostDuration: Int = Defaults.BOOST_DURATION,
        var boostActH: Int = Defaults.BOOST_ACT_H,
        var boostActM: Int = Defaults.BOOST_ACT_M,

        var erval: Boolean = Defaults.ERVAL, // ON=avrg
        var outNC: Boolean = Defaults.OUT_NC,
        var inLevelNC: Boolean = Defaults.IN_LEVEL_NC,
        var inMode: Int = Defaults.IN_MODE,
        var dst: Boolean = Defaults.DST,

        var modbusBaud: Int = Defaults.MODBUS_BAUD - 1, // spinner position
        var modbusAddress: Int = Defaults.MODBUS_ADDRESS,
        var modbusAccess: Int = Defaults.MODBUS_ACCESS
    )

    /**
     * Snapshot of what counts as unchanged. Every change listener compares its widget against this
     * object, and updateBaselineFromUi replaces it as a whole. Spinner fields hold positions,
     * except boostFrequency, which holds the device value (255, 0 or 1..30).
     */
    internal var baseline = Baseline()

    // per-widget states for time picker
    internal var timerOnH = Defaults.TIMER_ON_H
    /**
     * TextViews only hold formatted text, so these fields are the real source of the times.
     * Pickers open on them, and baseline, export and NFC write read them; every loader must set
     * both the field and the text.
     */
    internal var timerOnM = Defaults.TIMER_ON_M
    internal var timerOffH = Defaults.TIMER_OFF_H
    internal var timerOffM = Defaults.TIMER_OFF_M

    internal var boostActH = Defaults.BOOST_ACT_H
    internal var boostActM = Defaults.BOOST_ACT_M

    // ===== Activity Result: Import / Save =====

    private val openJsonLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult
            // A null uri means the picker was dismissed without a choice. Errors reading the
            // stream land here. validateAndApply catches its own parse errors and shows the "Try
            // again" variant of the message.
            try {
                val text = readTextFromUri(uri)
                validateAndApply(text)
            } catch (t: Throwable) {
                showError("Import file is corrupted.")
            }
        }

    /**
     * The anonymous subclass forces the MIME type of the created document to application/json,
     * whatever name the user types.
     */
    private val createDocLauncher =
        registerForActivityResult(object : ActivityResultContracts.CreateDocument() {
            override fun createIntent(context: Context, input: String) =
                super.createIntent(context, input).setType("application/json")
        }) { uri ->
            if (uri == null) return@registerForActivityResult
            try {
                val json = buildExportJson()
                requireContext().contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(json.toByteArray(Charsets.UTF_8))
                    os.flush()
                }

                // A successful save counts as a commit: the baseline is taken from the widgets and
                // all marks are cleared, so fields highlight again only when edited after the
                // save.
                updateBaselineFromUi()
                clearAllChangedMarks()

                AlertDialog.Builder(requireContext())
                    .setTitle("Saved")
                    .setMessage("File saved successfully.")
                    .setPositiveButton("OK", null)
                    .show()

            } catch (e: Exception) {
                // Any exception from building the JSON, opening the stream or writing lands here,
                // and its message is shown to the user.
                AlertDialog.Builder(requireContext())
                    .setTitle("Error")
                    .setMessage("Failed to save file: ${e.message}")
                    .setPositiveButton("OK", null)
                    .show()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Order matters below: bind every view, attach listeners, load values, then reset the
        // baseline and marks. The later steps use the lateinit views, and an early access would
        // throw.
        val v = inflater.inflate(R.layout.fragment_parameters, container, false)

        // Tabs & icons
        btnClock = v.findViewById(R.id.btnClock)
        btnStatus = v.findViewById(R.id.btnStatus)
        btnParams = v.findViewById(R.id.btnParams)
        ivRestore = v.findViewById(R.id.ivRestore)
        ivImport = v.findViewById(R.id.ivImport)
        ivSave = v.findViewById(R.id.ivSave)
        ivShare = v.findViewById(R.id.ivShare)
        tvNfcWarning = v.findViewById(R.id.tvNfcWarning)

        // Buttons
        btnRead = v.findViewById(R.id.btnRead)
        btnWrite = v.findViewById(R.id.btnWrite)

        // Widgets
        spTimerMode = v.findViewById(R.id.spTimerMode)
        btnTimerOn = v.findViewById(R.id.btnTimerOn)
        btnTimerOff = v.findViewById(R.id.btnTimerOff)

        etA0Max = v.findViewById(R.id.etA0Max)
        etA0Min = v.findViewById(R.id.etA0Min)

        swSet1Mode = v.findViewById(R.id.swSet1Mode)
        tvSet1ModeLabel = v.findViewById(R.id.tvSet1ModeLabel)
        etSet1Pressure = v.findViewById(R.id.etSet1Pressure)
        etSet1Power = v.findViewById(R.id.etSet1Power)

        swSet2Mode = v.findViewById(R.id.swSet2Mode)
        tvSet2ModeLabel = v.findViewById(R.id.tvSet2ModeLabel)
        etSet2Pressure = v.findViewById(R.id.etSet2Pressure)
        etSet2Power = v.findViewById(R.id.etSet2Power)

        spBoostFrequency = v.findViewById(R.id.spBoostFrequency)
        etBoostDuration = v.findViewById(R.id.etBoostDuration)
        btnBoostActivation = v.findViewById(R.id.btnBoostActivation)

        swErval = v.findViewById(R.id.swErval)
        tvErvalLabel = v.findViewById(R.id.tvErvalLabel)
        swOut = v.findViewById(R.id.swOut)
        tvOutLabel = v.findViewById(R.id.tvOutLabel)
        swInLevel = v.findViewById(R.id.swInLevel)
        tvInLevelLabel = v.findViewById(R.id.tvInLevelLabel)
        spInMode = v.findViewById(R.id.spInMode)
        swDst = v.findViewById(R.id.swDst)
        tvDstLabel = v.findViewById(R.id.tvDstLabel)

        spModbusBaud = v.findViewById(R.id.spModbusBaud)
        etModbusAddress = v.findViewById(R.id.etModbusAddress)
        spModbusAccess = v.findViewById(R.id.spModbusAccess)

        // Listeners go in before any value is loaded, so loading fires them against the default
        // baseline; the updateBaselineFromUi and clearAllChangedMarks calls below undo any marks
        // they set.
        setupTabs()
        setupSpinners()
        setupTimePickers()
        setupSwitches()
        setupNumericWatchers()
        setupIcons()

        // Default UI, or the state the screen had when it was last left
        val kept = vm.lastParams.value
        // The ParamsUiState built in updateBaselineFromUi carries Modbus baud as 1..11, which
        // matches the -1 that applyReadToUi applies to raw data, so the spinner comes back on the
        // same entry.
        if (kept != null) applyReadToUi(kept.toParamsRaw()) else setDefaultsToUi()
        // Making the just-loaded values the baseline means late listener callbacks compare equal
        // and leave fields unmarked.
        updateBaselineFromUi()
        clearAllChangedMarks()

        // NFC UI init
        checkNfcAndApply()

        // Read/Write click (با دیالوگ مخصوص NFC)
        btnRead.setOnClickListener {
            // NFC can be switched off after the last checkNfcAndApply, so each click checks again
            // and only shows the warning instead of starting an NFC job that cannot succeed.
            if (!isNfcReady()) {
                showNfcWarn()
                return@setOnClickListener
            }
            // The suspend block runs while a non-cancellable dialog asks the user to hold the
            // phone to the device; the user gets no way to dismiss it except by the block ending.
            nfcWaitDialogAndRun(
                title = "Hold near device",
                message = "Keep phone near NFC for 1–3 s…"
            ) {
                readParametersFromNfc()
            }
        }
        btnWrite.setOnClickListener {
            if (!isNfcReady()) {
                showNfcWarn()
                return@setOnClickListener
            }
            // Write shares the same guard and dialog as Read, but the block sends the widget
            // values through writeParametersFromUi instead.
            nfcWaitDialogAndRun(
                title = "Hold near device",
                message = "Keep phone near NFC for 1–3 s…"
            ) {
                writeParametersFromUi()
            }
        }

        return v
    }

    /**
     * NFC may have been toggled in system settings while the screen was in the background, so the
     * button state and warning are refreshed on every resume.
     */
    override fun onResume() {
        super.onResume()
        checkNfcAndApply()
    }

    // ===== NFC helpers =====

    private fun isNfcReady(): Boolean {
        // getDefaultAdapter returns null on devices without NFC hardware; both that case and a
        // present but disabled adapter count as not ready.
        val adapter = NfcAdapter.getDefaultAdapter(requireContext())
        return adapter != null && adapter.isEnabled
    }

    /**
     * Dimming to half alpha on top of isEnabled makes the disabled state visible even if the
     * button style does not change its look.
     */
    private fun setBottomButtonsEnabled(enabled: Boolean) {
        btnRead.isEnabled = enabled
        btnWrite.isEnabled = enabled
        val alpha = if (enabled) 1f else 0.5f
        btnRead.alpha = alpha
        btnWrite.alpha = alpha
    }

    /**
     * Keeps the buttons and the warning in step with each other: both follow the single isNfcReady
     * result.
     */
    internal fun checkNfcAndApply() {
        val ready = isNfcReady()
        setBottomButtonsEnabled(ready)
        tvNfcWarning.visibility = if (ready) View.GONE else View.VISIBLE
    }

    /**
     * Only reveals the warning. The buttons keep their current state, and the next
     * checkNfcAndApply decides whether the warning hides again.
     */
    private fun showNfcWarn() {
        tvNfcWarning.visibility = View.VISIBLE
    }

    /**
     * Turns Read/Write off before the dialog appears, so a second tap cannot start another NFC job
     * while one is running. Turning them back on is left to the coroutine launched at the end of
     * this method.
     */
    private fun nfcWaitDialogAndRun(
        title: String,
        message: String,
        block: suspend () -> Unit
    ) {
        val icon = requireContext().getDrawable(R.drawable.nfc)
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setIcon(icon)
            .setCancelable(false)
            .create()

        setBottomButtonsEnabled(false)
        dlg.show()

        // Tied to the view lifecycle, so the block is cancelled if the view is destroyed. A
        // failure shows the error dialog; the dialog closes and the buttons come back while NFC
        // is on, on success, failure or cancellation.
        viewLifecycleOwner.lifecycleScope.launch {
            nfcWaitDialogAndRun(block, dlg)
        }
    }

    // ===== Marking changes =====

    internal fun markChangedBg(view: View, changed: Boolean) {
        // Replaces the whole background drawable. Spinners and switches passed here therefore show
        // field_bg_default, not their layout background, once cleared.
        view.setBackgroundResource(
            if (changed) R.drawable.field_bg_changed else R.drawable.field_bg_default
        )
    }

    /**
     * Lists every widget that a listener can mark; the labels are not in it because they are never
     * marked. A newly added editable field must be added here, or its mark survives restore,
     * import and save.
     */
    internal fun clearAllChangedMarks() {
        val all = listOf(
            spTimerMode, btnTimerOn, btnTimerOff,
            etA0Max, etA0Min,
            swSet1Mode, etSet1Pressure, etSet1Power,
            swSet2Mode, etSet2Pressure, etSet2Power,
            spBoostFrequency, etBoostDuration, btnBoostActivation,
            swErval, swOut, swInLevel, spInMode, swDst,
            spModbusBaud, etModbusAddress, spModbusAccess
        )
        all.forEach { markChangedBg(it, false) }
    }

    /**
     * Zero-padded 24-hour text: h=7, m=5 gives "07:05".
     */
    internal fun setTimeText(textView: TextView, h: Int, m: Int) {
        textView.text = String.format("%02d:%02d", h, m)
    }

    // ===== Import/Save helpers =====

    private fun readTextFromUri(uri: Uri): String {
        // A null stream becomes an exception, so the import launcher's catch shows the
        // corrupted-file message instead of importing nothing.
        val input = requireContext().contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("No input stream")
        input.use { stream ->
            BufferedReader(InputStreamReader(stream)).use { br ->
                val sb = StringBuilder()
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    // Every line, the last included, gets a trailing '\n'; the JSON parser ignores
                    // the extra whitespace. InputStreamReader gets no charset, so the platform
                    // default (UTF-8 on Android) decodes the bytes.
                    sb.append(line).append('\n')
                }
                return sb.toString()
            }
        }
    }

    /**
     * Used only by the import path, hence the fixed "Import" title.
     */
    private fun showError(msg: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("Import")
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Same dialog as showError; only the call sites differ, giving success messages after an
     * import.
     */
    private fun showOk(msg: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("Import")
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }

    // ===== Boost frequency mapping =====
    // Spinner order: ON(255), OFF(0), 1–30 day(s) (1..30)
    private fun boostSpinnerPosToValue(pos: Int): Int {
        // Inverse of boostValueToSpinnerPos. Position 0 gives 255 (ON), 1 gives 0 (OFF), and
        // position 8 gives (8-2)+1 = 7 days. Positions above 31 are not reachable because the
        // spinner has 32 entries.
        return when (pos) {
            0 -> 255    // ON
            1 -> 0      // OFF
            else -> (pos - 2) + 1   // day 1 → 30
        }
    }

    /**
     * Any value other than 255 or 0 is forced into 1..30 first, so an out-of-range device value
     * such as 45 lands on position 31 ("30 days"), and the default 7 lands on position 8.
     */
    private fun boostValueToSpinnerPos(value: Int): Int {
        return when (value) {
            255 -> 0          // ON
            0 -> 1            // OFF
            else -> {
                val day = value.coerceIn(1, 30)
                2 + (day - 1) // day 1 → 2
            }
        }
    }

    /**
     * Empty or non-numeric text yields def. There is no range check here; callers that send data
     * to the device clamp afterwards.
     */
    private fun etInt(et: EditText, def: Int): Int = et.text.toString().toIntOrNull() ?: def

    /**
     * Reads every widget, plus the picker time fields, into a fresh Baseline. Numeric fields that
     * do not parse fall back to the default, not to the previous baseline.
     */
    internal fun updateBaselineFromUi() {
        baseline = Baseline(
            timerMode = spTimerMode.selectedItemPosition,
            timerOnH = timerOnH,
            timerOnM = timerOnM,
            timerOffH = timerOffH,
            timerOffM = timerOffM,
            a0Max = etInt(etA0Max, Defaults.A0_MAX),
            a0Min = etInt(etA0Min, Defaults.A0_MIN),
            set1ModeAuto = swSet1Mode.isChecked,
            set1Pressure = etInt(etSet1Pressure, Defaults.SET1_PRESSURE),
            set1Power = etInt(etSet1Power, Defaults.SET1_POWER),
            set2ModeAuto = swSet2Mode.isChecked,
            set2Pressure = etInt(etSet2Pressure, Defaults.SET2_PRESSURE),
            set2Power = etInt(etSet2Power, Defaults.SET2_POWER),
            boostFrequency = boostSpinnerPosToValue(spBoostFrequency.selectedItemPosition),
            boostDuration = etInt(etBoostDuration, Defaults.BOOST_DURATION),
            boostActH = boostActH,
            boostActM = boostActM,
            erval = swErval.isChecked,
            outNC = swOut.isChecked,
            inLevelNC = swInLevel.isChecked,
            inMode = spInMode.selectedItemPosition,
            dst = swDst.isChecked,
            modbusBaud = spModbusBaud.selectedItemPosition,
            modbusAddress = etInt(etModbusAddress, Defaults.MODBUS_ADDRESS),
            modbusAccess = spModbusAccess.selectedItemPosition
        )
        // Kept in the activity-scoped model, so a reopened screen shows it again.
        vm.set(with(baseline) {
            // ParamsUiState gets the Modbus baud as 1..11 (spinner position + 1), while Baseline
            // keeps the 0-based position that the spinner listener compares against.
            ParamsUiState(
                timerMode, timerOnH, timerOnM, timerOffH, timerOffM, a0Max, a0Min,
                set1ModeAuto, set1Pressure, set1Power, set2ModeAuto, set2Pressure, set2Power,
                boostFrequency, boostDuration, boostActH, boostActM, erval, outNC, inLevelNC, inMode, dst,
                modbusBaud + 1, modbusAddress, modbusAccess
            )
        })
    }

    /**
     * Positional copy into ParamsRaw. The argument order must match both constructors, and
     * reordering either one silently swaps values of the same type, such as the hour and minute
     * pairs.
     */
    private fun ParamsUiState.toParamsRaw() = ParametersNfc.ParamsRaw(
        timerMode, timerOnH, timerOnM, timerOffH, timerOffM, a0Max, a0Min,
        set1ModeAuto, set1Pressure, set1Power, set2ModeAuto, set2Pressure, set2Power,
        boostFrequency, boostDuration, boostActH, boostActM, erval, outNC, inLevelNC, inMode, dst,
        modbusBaud, modbusAddress, modbusAccess
    )

    // ===== Setup =====

    private fun setupTabs() {
        // Navigation goes through MainActivity.triggerMenu. Under any other host activity the safe
        // cast yields null and the tap does nothing.
        btnClock.setOnClickListener { (activity as? MainActivity)?.triggerMenu(R.id.nav_clock) }
        btnStatus.setOnClickListener { (activity as? MainActivity)?.triggerMenu(R.id.nav_status) }
        btnParams.setOnClickListener { /* already here */ }
    }

    /**
     * Converts dp to pixels by truncating toward zero: at density 2.625, 12.dp() gives 31.5,
     * truncated to 31.
     */
    internal fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    /**
     * Styles the closed spinner view and the dropdown rows the same way, with 14sp text in
     * fg_primary; the dropdown rows get more vertical padding (8dp against 6dp) to make them
     * easier to tap.
     */
    private fun smallAdapter(items: List<String>): ArrayAdapter<String> {
        return object : ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_spinner_item,
            items
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return (super.getView(position, convertView, parent) as TextView).apply {
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.fg_primary))
                    setPadding(12.dp(), 6.dp(), 12.dp(), 6.dp())
                }
            }

            override fun getDropDownView(
                position: Int, convertView: View?, parent: ViewGroup
            ): View {
                return (super.getDropDownView(position, convertView, parent) as TextView).apply {
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.fg_primary))
                    setPadding(12.dp(), 8.dp(), 12.dp(), 8.dp())
                }
            }
        }.also {
            // The dropdown layout must be set separately; without it, the rows would use the
            // closed-view layout passed to the constructor.
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    private fun setupSpinners() {
        // Timer Mode
        spTimerMode.adapter = smallAdapter(listOf("Off", "Set 2", "Purge"))
        // Positions match the values stored in Baseline.timerMode, so the default 1 selects "Set
        // 2" and the listener below can compare positions directly.
        spTimerMode.setSelection(Defaults.TIMER_MODE)
        spTimerMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                markChangedBg(spTimerMode, pos != baseline.timerMode)
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Boost Frequency: ON, OFF, 1–30 days
        val freqItems = buildList {
            add("ON")
            add("OFF")
            for (d in 1..30) add("$d day" + if (d == 1) "" else "s")
        }
        spBoostFrequency.adapter = smallAdapter(freqItems)
        spBoostFrequency.setSelection(boostValueToSpinnerPos(Defaults.BOOST_FREQUENCY))
        spBoostFrequency.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // The position is converted before comparing because Baseline.boostFrequency holds
                // the device value (255/0/1..30), not the spinner position.
                val value = boostSpinnerPosToValue(pos)
                markChangedBg(spBoostFrequency, value != baseline.boostFrequency)
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // In Mode: Off, Set1, Set2, Purge, FILTER
        spInMode.adapter = smallAdapter(listOf("Off", "Set1", "Set2", "Purge", "FILTER"))
        spInMode.setSelection(Defaults.IN_MODE)
        spInMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                markChangedBg(spInMode, pos != baseline.inMode)
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Modbus baud: 300..115200
        val baudItems = listOf(
            "300", "600", "1200", "2400", "4800", "9600",
            "14400", "19200", "38400", "57600", "115200"
        )
        spModbusBaud.adapter = smallAdapter(baudItems)
        // The default baud index 11 becomes position 10, the last entry "115200"; every baud
        // conversion in this class uses the same -1/+1 offset.
        spModbusBaud.setSelection(Defaults.MODBUS_BAUD - 1)

        // Modbus Access: OFF, Read only, Full access
        val accessItems = listOf("OFF", "Read only", "Full access")
        spModbusAccess.adapter = smallAdapter(accessItems)
        spModbusAccess.setSelection(Defaults.MODBUS_ACCESS)

        // تغییر Baud و Access → markChanged
        spModbusBaud.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Baseline.modbusBaud is itself a spinner position, so no offset is applied here,
                // unlike export and NFC write, which add 1.
                markChangedBg(spModbusBaud, pos != baseline.modbusBaud)
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        spModbusAccess.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                markChangedBg(spModbusAccess, pos != baseline.modbusAccess)
            }

            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun showTimePicker(
        currentH: Int,
        currentM: Int,
        onPicked: (Int, Int) -> Unit
    ) {
        // Opens in 24-hour mode on the current hour and minute. The chosen pair reaches onPicked
        // only when the user confirms; cancelling leaves the fields and text unchanged.
        TimePickerDialog(
            requireContext(),
            { _, h, m -> onPicked(h, m) },
            currentH, currentM, true
        ).show()
    }

    private fun setupTimePickers() {
        btnTimerOn.setOnClickListener {
            // The current field values are read on each click, so the picker opens on the latest
            // time. The setter objects receive the fragment itself.
            showTimePicker(timerOnH, timerOnM, TimerOnTimeSetter(this))
        }
        btnTimerOff.setOnClickListener {
            showTimePicker(timerOffH, timerOffM, TimerOffTimeSetter(this))
        }
        btnBoostActivation.setOnClickListener {
            showTimePicker(boostActH, boostActM, BoostActivationTimeSetter(this))
        }
    }

    private fun setupSwitches() {
        // Each switch listener keeps its label in step with the switch and marks the switch
        // against the baseline. CompoundButton calls it only on an actual state change, which is
        // why loaders also set the labels themselves.
        swSet1Mode.setOnCheckedChangeListener { _, checked ->
            tvSet1ModeLabel.text = if (checked) "Auto" else "Manual"
            markChangedBg(swSet1Mode, checked != baseline.set1ModeAuto)
        }
        swSet2Mode.setOnCheckedChangeListener { _, checked ->
            tvSet2ModeLabel.text = if (checked) "Auto" else "Manual"
            markChangedBg(swSet2Mode, checked != baseline.set2ModeAuto)
        }
        swErval.setOnCheckedChangeListener { _, checked ->
            tvErvalLabel.text = if (checked) "avrg" else "SET V"
            markChangedBg(swErval, checked != baseline.erval)
        }
        swOut.setOnCheckedChangeListener { _, checked ->
            tvOutLabel.text = if (checked) "NC" else "NO"
            markChangedBg(swOut, checked != baseline.outNC)
        }
        swInLevel.setOnCheckedChangeListener { _, checked ->
            tvInLevelLabel.text = if (checked) "NC" else "NO"
            markChangedBg(swInLevel, checked != baseline.inLevelNC)
        }
        swDst.setOnCheckedChangeListener { _, checked ->
            tvDstLabel.text = if (checked) "ON" else "OFF"
            markChangedBg(swDst, checked != baseline.dst)
        }
    }

    private fun EditText.compareToBaselineInt(getter: () -> Int) {
        // A getter is passed, not a value, so the baseline field is read whenever the watcher
        // calls it, and not frozen at setup. Without this, replacing baseline would leave the
        // watchers comparing against the old snapshot.
        addTextChangedListener(BaselineIntTextWatcher(this, getter, this@ParametersFragment))
    }

    private fun setupNumericWatchers() {
        // Each getter names the Baseline field that matches its EditText; a mismatch here would
        // mark the wrong fields as changed.
        etA0Max.compareToBaselineInt { baseline.a0Max }
        etA0Min.compareToBaselineInt { baseline.a0Min }
        etSet1Pressure.compareToBaselineInt { baseline.set1Pressure }
        etSet1Power.compareToBaselineInt { baseline.set1Power }
        etSet2Pressure.compareToBaselineInt { baseline.set2Pressure }
        etSet2Power.compareToBaselineInt { baseline.set2Power }
        etBoostDuration.compareToBaselineInt { baseline.boostDuration }
        etModbusAddress.compareToBaselineInt { baseline.modbusAddress }

        // Clamp لمحدوده
        listOf(etSet1Pressure, etSet2Pressure).forEach {
            // Clamping is separate from the change watchers above: it runs on focus loss, and its
            // setText then passes through the watcher like any other edit.
            it.clampAndNotify(10, 800, label = "Pressure")
        }
        listOf(etA0Max, etA0Min, etSet1Power, etSet2Power).forEach {
            it.clampAndNotify(0, 99, label = "Value")
        }
        etBoostDuration.clampAndNotify(10, 60, label = "Boost duration")
        // 1..247 is also the range enforced on the Modbus address in import, NFC read and NFC
        // write.
        etModbusAddress.clampAndNotify(1, 247, label = "Modbus address")
    }

    /**
     * Acts only when the field loses focus. Empty or non-numeric text counts as minV, which is
     * already in range, so such text stays as typed. "900" in a pressure field becomes "800" with
     * the toast "Pressure adjusted to 800 (10–800)". setOnFocusChangeListener replaces any earlier
     * focus listener on the same field.
     */
    private fun EditText.clampAndNotify(minV: Int, maxV: Int, label: String) {
        setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val raw = text.toString().toIntOrNull() ?: minV
                val fixed = raw.coerceIn(minV, maxV)
                if (raw != fixed) {
                    // setText notifies the text watchers, so the corrected value is compared with
                    // the baseline again and its mark updated.
                    setText(fixed.toString())
                    Toast.makeText(
                        requireContext(),
                        "$label adjusted to $fixed ($minV–$maxV)",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    // ===== Icons behavior =====

    private fun setupIcons() {
        // Restore follows the same three steps as first display: set the defaults, take them as
        // the baseline, clear the marks.
        ivRestore.setOnClickListener {
            setDefaultsToUi()
            updateBaselineFromUi()
            clearAllChangedMarks()
            AlertDialog.Builder(requireContext())
                .setTitle("Restored")
                .setMessage("Default values were restored.")
                .setPositiveButton("OK", null)
                .show()
        }

        ivImport.setOnClickListener {
            openJsonLauncher.launch(arrayOf("application/json", "*/*"))
        }

        ivSave.setOnClickListener {
            // Locale.US keeps the timestamp digits ASCII whatever the device language. The pattern
            // is year-month-day, then hour and minute, in local time.
            val ts = SimpleDateFormat("yyyyMMdd-HH-mm", Locale.US).format(Date())
            val suggested = "brookvent-data-$ts.json"
            createDocLauncher.launch(suggested)
        }

        ivShare.setOnClickListener {
            shareCurrentJson()
        }
    }

    /**
     * Values in device terms. TIMER_MODE, IN_MODE and MODBUS_ACCESS equal spinner positions;
     * MODBUS_BAUD is a 1-based index (position + 1); BOOST_FREQUENCY goes through
     * boostValueToSpinnerPos.
     */
    private object Defaults {
        const val TIMER_MODE = 1          // Set 2
        const val TIMER_ON_H = 22
        const val TIMER_ON_M = 0
        const val TIMER_OFF_H = 6
        const val TIMER_OFF_M = 0

        const val A0_MAX = 45
        const val A0_MIN = 18

        const val SET1_MODE_AUTO = true
        const val SET1_PRESSURE = 60
        const val SET1_POWER = 35

        const val SET2_MODE_AUTO = true
        const val SET2_PRESSURE = 30
        const val SET2_POWER = 25

        /**
         * Through boostValueToSpinnerPos this selects position 8, "7 days".
         */
        const val BOOST_FREQUENCY = 7   // 7 روز
        const val BOOST_DURATION = 45 // min
        const val BOOST_ACT_H = 12    // 12:00
        const val BOOST_ACT_M = 0

        const val ERVAL = true           // ON=avrg
        const val OUT_NC = false
        const val IN_LEVEL_NC = false
        const val IN_MODE = 2            // Set2
        const val DST = true

        /**
         * Selected as spinner position 10, hence the "- 1" wherever it is applied to spModbusBaud.
         */
        const val MODBUS_BAUD = 11       // 115200
        const val MODBUS_ADDRESS = 1
        const val MODBUS_ACCESS = 0      // OFF
    }

    /**
     * Does not touch the baseline; every caller follows it with updateBaselineFromUi and
     * clearAllChangedMarks, so the defaults then count as unchanged.
     */
    private fun setDefaultsToUi() {
        spTimerMode.setSelection(Defaults.TIMER_MODE)
        spBoostFrequency.setSelection(boostValueToSpinnerPos(Defaults.BOOST_FREQUENCY))
        spInMode.setSelection(Defaults.IN_MODE)

        timerOnH = Defaults.TIMER_ON_H
        timerOnM = Defaults.TIMER_ON_M
        timerOffH = Defaults.TIMER_OFF_H
        timerOffM = Defaults.TIMER_OFF_M

        boostActH = Defaults.BOOST_ACT_H
        boostActM = Defaults.BOOST_ACT_M

        setTimeText(btnTimerOn, timerOnH, timerOnM)
        setTimeText(btnTimerOff, timerOffH, timerOffM)
        setTimeText(btnBoostActivation, boostActH, boostActM)

        swSet1Mode.isChecked = Defaults.SET1_MODE_AUTO
        // The labels are written here because giving a switch the state it already has does not
        // fire its listener. If a switch default changes, its label text must change with it.
        tvSet1ModeLabel.text = "Auto"
        swSet2Mode.isChecked = Defaults.SET2_MODE_AUTO
        tvSet2ModeLabel.text = "Auto"

        swErval.isChecked = Defaults.ERVAL
        tvErvalLabel.text = "avrg"
        swOut.isChecked = Defaults.OUT_NC
        tvOutLabel.text = "NO"
        swInLevel.isChecked = Defaults.IN_LEVEL_NC
        tvInLevelLabel.text = "NO"
        swDst.isChecked = Defaults.DST
        tvDstLabel.text = "ON"

        spModbusBaud.setSelection(Defaults.MODBUS_BAUD - 1)
        etModbusAddress.setText(Defaults.MODBUS_ADDRESS.toString())
        spModbusAccess.setSelection(Defaults.MODBUS_ACCESS)

        etA0Max.setText(Defaults.A0_MAX.toString())
        etA0Min.setText(Defaults.A0_MIN.toString())

        etSet1Pressure.setText(Defaults.SET1_PRESSURE.toString())
        etSet1Power.setText(Defaults.SET1_POWER.toString())

        etSet2Pressure.setText(Defaults.SET2_PRESSURE.toString())
        etSet2Power.setText(Defaults.SET2_POWER.toString())

        etBoostDuration.setText(Defaults.BOOST_DURATION.toString())
    }

    /**
     * Validate the imported JSON and safely apply it to the UI.
     */
    private fun validateAndApply(raw: String) {
        try {
            val root = JSONObject(raw)
            // The source tag must equal the one buildExportJson writes, so only files in this
            // exporter's format are accepted.
            if (!root.has("source") || root.getString("source") != "brookvent-nfc-data") {
                showError("Import file is corrupted.")
                return
            }
            if (!root.has("parameters")) {
                showError("Import file is corrupted.")
                return
            }
            val arr = root.getJSONArray("parameters")
            // حداقل 25 عنصر
            if (arr.length() < 25) {
                showError("Import file is corrupted.")
                return
            }

            // A missing "value" throws, and so does a value that getInt cannot convert. Either
            // throw reaches the outer catch.
            fun getVal(i: Int): Int {
                val o = arr.getJSONObject(i)
                if (!o.has("value")) throw IllegalArgumentException()
                return o.getInt("value")
            }

            // مقادیر خام
            val tMode = clamp(getVal(1), 0, 2)
            val t1h   = clamp(getVal(2), 0, 23)
            val t1m   = clamp(getVal(3), 0, 59)
            val t2h   = clamp(getVal(4), 0, 23)
            val t2m   = clamp(getVal(5), 0, 59)

            val a0Max = clamp(getVal(6), 10, 100)
            val a0Min = clamp(getVal(7), 10, 90)

            val set1ModeAuto = getVal(8) == 1
            val p1b1  = clamp(getVal(9), 0, 255)
            val p1b2  = clamp(getVal(10), 0, 255)
            // The pressure is rebuilt from a high byte and a low byte: 2 and 88 give (2 shl 8) +
            // 88 = 600. This is the inverse of the split in buildExportJson.
            val s1P   = (p1b1 shl 8) + p1b2
            val s1Pow = clamp(getVal(11), 0, 100)

            val set2ModeAuto = getVal(12) == 1
            val p2b1  = clamp(getVal(13), 0, 255)
            val p2b2  = clamp(getVal(14), 0, 255)
            val s2P   = (p2b1 shl 8) + p2b2
            val s2Pow = clamp(getVal(15), 0, 100)

            val boostFreq = clamp(getVal(16), 0, 255)
            val boostDur  = clamp(getVal(17), 10, 60)
            val boostAh   = clamp(getVal(18), 0, 23)
            val boostAm   = clamp(getVal(19), 0, 59)

            val erval     = getVal(20) == 1
            val outNC     = getVal(21) == 1
            val inLevelNC = getVal(22) == 1
            val inMode    = clamp(getVal(23), 0, 4) // Off,Set1,Set2,Purge,FILTER
            val dst       = getVal(24) == 1

            // مقادیر جدید Modbus – اگر فایل قدیمی بود، پیش‌فرض‌ها را می‌گذاریم
            val baudIdx = if (arr.length() > 25) clamp(getVal(25), 1, 11) else Defaults.MODBUS_BAUD
            val modbusAddr = if (arr.length() > 26) clamp(getVal(26), 1, 247) else Defaults.MODBUS_ADDRESS
            val modbusAccess = if (arr.length() > 27) clamp(getVal(27), 0, 2) else Defaults.MODBUS_ACCESS

            // قاعده منطقی: min..max, powerها داخل بازه
            val a0MaxFix = max(a0Max, a0Min + 10)
            val set1PowFix = clamp(s1Pow, a0Min, a0MaxFix)
            val set2PowFix = clamp(s2Pow, a0Min, a0MaxFix)

            // اعمال روی UI
            spTimerMode.setSelection(tMode)
            spInMode.setSelection(inMode)
            spBoostFrequency.setSelection(boostValueToSpinnerPos(boostFreq))

            // The fields are set together with the text, because baseline, export and NFC write
            // read these fields, not the displayed text.
            timerOnH = t1h; timerOnM = t1m
            timerOffH = t2h; timerOffM = t2m
            boostActH = boostAh; boostActM = boostAm

            setTimeText(btnTimerOn, t1h, t1m)
            setTimeText(btnTimerOff, t2h, t2m)
            setTimeText(btnBoostActivation, boostAh, boostAm)

            swSet1Mode.isChecked = set1ModeAuto
            tvSet1ModeLabel.text = if (set1ModeAuto) "Auto" else "Manual"
            swSet2Mode.isChecked = set2ModeAuto
            tvSet2ModeLabel.text = if (set2ModeAuto) "Auto" else "Manual"

            swErval.isChecked = erval;     tvErvalLabel.text     = if (erval) "avrg" else "SET V"
            swOut.isChecked = outNC;       tvOutLabel.text       = if (outNC) "NC" else "NO"
            swInLevel.isChecked = inLevelNC; tvInLevelLabel.text = if (inLevelNC) "NC" else "NO"
            swDst.isChecked = dst;         tvDstLabel.text       = if (dst) "ON" else "OFF"

            // Modbus UI ست
            spModbusBaud.setSelection(baudIdx - 1)
            etModbusAddress.setText(modbusAddr.toString())
            spModbusAccess.setSelection(modbusAccess)

            etA0Max.setText(a0MaxFix.toString())
            etA0Min.setText(a0Min.toString())

            etSet1Pressure.setText(s1P.toString())
            etSet1Power.setText(set1PowFix.toString())

            etSet2Pressure.setText(s2P.toString())
            etSet2Power.setText(set2PowFix.toString())

            etBoostDuration.setText(boostDur.toString())

            // The imported values become the baseline, so a freshly imported file shows no changed
            // fields.
            updateBaselineFromUi()
            clearAllChangedMarks()

            showOk("Import successful. Settings applied.")
        } catch (t: Throwable) {
            // Catches malformed JSON, missing keys and wrong value types alike, with one
            // user-facing message for all of them.
            showError("Import file is corrupted. Try again.")
        }
    }

    /**
     * If lo exceeds hi the result is hi. Every caller here passes lo ≤ hi; for the power clamps,
     * a0MaxFix is always at least a0Min + 10.
     */
    private fun clamp(v: Int, lo: Int, hi: Int) = min(max(v, lo), hi)

    /**
     * Build the export JSON with the parameters schema.
     */
    private fun buildExportJson(): String {
        // Reads the widgets and time fields as they are, not the baseline. A numeric field that
        // does not parse exports its default.
        val timerMode = spTimerMode.selectedItemPosition

        val boostFreqUi  = boostSpinnerPosToValue(spBoostFrequency.selectedItemPosition)
        val a0Max        = etInt(etA0Max, Defaults.A0_MAX)
        val a0Min        = etInt(etA0Min, Defaults.A0_MIN)
        val s1P          = etInt(etSet1Pressure, Defaults.SET1_PRESSURE)
        val s1Pow        = etInt(etSet1Power, Defaults.SET1_POWER)
        val s2P          = etInt(etSet2Pressure, Defaults.SET2_PRESSURE)
        val s2Pow        = etInt(etSet2Power, Defaults.SET2_POWER)
        val boostDur     = etInt(etBoostDuration, Defaults.BOOST_DURATION)

        val set1Mode          = if (swSet1Mode.isChecked) 1 else 0
        val set2Mode          = if (swSet2Mode.isChecked) 1 else 0
        val erval             = if (swErval.isChecked) 1 else 0
        val outNc             = if (swOut.isChecked) 1 else 0
        val inLevelNc         = if (swInLevel.isChecked) 1 else 0
        val inModeUi          = spInMode.selectedItemPosition
        val dst               = if (swDst.isChecked) 1 else 0

        // The pressure is split into high and low byte, 600 giving 2 and 88. Only the low 16 bits
        // survive, so a value above 65535 would lose its high bits.
        val s1Vb1 = (s1P shr 8) and 255
        val s1Vb2 = s1P and 255
        val s2Vb1 = (s2P shr 8) and 255
        val s2Vb2 = s2P and 255

        // Adding 1 to the spinner position gives the 1-based index that validateAndApply expects
        // at entry 25.
        val modbusBaud   = spModbusBaud.selectedItemPosition + 1 // 1..11
        val modbusAddr   = etInt(etModbusAddress, Defaults.MODBUS_ADDRESS)
        val modbusAccess = spModbusAccess.selectedItemPosition // 0..2

        // The entry order is the file format: validateAndApply reads by index, so every entry must
        // keep its position. Index 0 is always written as 0 and ignored on import.
        val arr = JSONArray().apply {
            put(JSONObject(mapOf("name" to "RTC Calibration", "value" to 0)))
            put(JSONObject(mapOf("name" to "Timer Mode", "value" to timerMode)))
            put(JSONObject(mapOf("name" to "Timer On (hour)", "value" to timerOnH)))
            put(JSONObject(mapOf("name" to "Timer On (minute)", "value" to timerOnM)))
            put(JSONObject(mapOf("name" to "Timer Off (hour)", "value" to timerOffH)))
            put(JSONObject(mapOf("name" to "Timer Off (minute)", "value" to timerOffM)))
            put(JSONObject(mapOf("name" to "A0 MAX", "value" to a0Max)))
            put(JSONObject(mapOf("name" to "A0 MIN", "value" to a0Min)))
            put(JSONObject(mapOf("name" to "SET1 Mode", "value" to set1Mode)))
            put(JSONObject(mapOf("name" to "SET1 Pressure (Byte 1)", "value" to s1Vb1)))
            put(JSONObject(mapOf("name" to "SET1 Pressure (Byte 2)", "value" to s1Vb2)))
            put(JSONObject(mapOf("name" to "SET1 Power", "value" to s1Pow)))
            put(JSONObject(mapOf("name" to "Set 2 Mode", "value" to set2Mode)))
            put(JSONObject(mapOf("name" to "Set 2 Pressure (Byte 1)", "value" to s2Vb1)))
            put(JSONObject(mapOf("name" to "Set 2 Pressure (Byte 2)", "value" to s2Vb2)))
            put(JSONObject(mapOf("name" to "Set 2 Power", "value" to s2Pow)))
            put(JSONObject(mapOf("name" to "Boost Frequency", "value" to boostFreqUi)))
            put(JSONObject(mapOf("name" to "Boost Duration", "value" to boostDur)))
            put(JSONObject(mapOf("name" to "Boost Activation (Byte 1)", "value" to boostActH)))
            put(JSONObject(mapOf("name" to "Boost Activation (Byte 2)", "value" to boostActM)))
            put(JSONObject(mapOf("name" to "ERVAL (Avgr)", "value" to erval)))
            put(JSONObject(mapOf("name" to "OUT (NC)", "value" to outNc)))
            put(JSONObject(mapOf("name" to "In Level (NC)", "value" to inLevelNc)))
            put(JSONObject(mapOf("name" to "In Mode", "value" to inModeUi)))
            put(JSONObject(mapOf("name" to "Daylight Saving Time (DST)", "value" to dst)))

            // Modbus params (indexes 25–27)
            put(JSONObject(mapOf("name" to "Modbus Baud Rate", "value" to modbusBaud)))
            put(JSONObject(mapOf("name" to "Modbus Address", "value" to modbusAddr)))
            put(JSONObject(mapOf("name" to "Modbus Access", "value" to modbusAccess)))
        }

        // Import checks exactly these two keys, so they must not be renamed on one side only.
        val root = JSONObject()
            .put("source", "brookvent-nfc-data")
            .put("parameters", arr)

        return root.toString()
    }

    /**
     * Builds the same JSON as Save, writes it to the cache directory and hands it out through
     * FileProvider. Unlike Save, it leaves the baseline and the marks as they are.
     */
    private fun shareCurrentJson() {
        try {
            val json = buildExportJson()
            val ts = SimpleDateFormat("yyyyMMdd-HH-mm", Locale.US).format(Date())
            val fileName = "brookvent-data-$ts.json"

            val cacheFile = File(requireContext().cacheDir, fileName)
            // The timestamp reaches only the minute, so a second share within the same minute
            // overwrites the cached file of the first.
            cacheFile.writeText(json, Charsets.UTF_8)

            // getUriForFile throws IllegalArgumentException unless a FileProvider with this
            // authority is configured to cover the cache path; the catch below reports that case.
            val uri: Uri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().packageName + ".fileprovider",
                cacheFile
            )

            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The flag lets the receiving app read the content URI without holding any storage
                // permission itself.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, "Share parameters JSON"))
        } catch (e: Exception) {
            AlertDialog.Builder(requireContext())
                .setTitle("Share")
                .setMessage("Failed to share file: ${e.message}")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    // ===== Read / Write via ParametersNfc =====

    internal fun applyReadToUi(raw: ParametersNfc.ParamsRaw) {
        // Timer Mode
        spTimerMode.setSelection(raw.timerMode.coerceIn(0, 2))
        // Coerces every value into its widget's range before applying it, so raw NFC or view-model
        // data cannot pick a nonexistent spinner item or an impossible time. The baseline is not
        // updated here; callers decide whether the read values count as unchanged.
        timerOnH = raw.timerOnH.coerceIn(0, 23)
        timerOnM = raw.timerOnM.coerceIn(0, 59)
        timerOffH = raw.timerOffH.coerceIn(0, 23)
        timerOffM = raw.timerOffM.coerceIn(0, 59)
        setTimeText(btnTimerOn, timerOnH, timerOnM)
        setTimeText(btnTimerOff, timerOffH, timerOffM)

        // A0
        etA0Max.setText(raw.a0Max.coerceIn(0, 100).toString())
        etA0Min.setText(raw.a0Min.coerceIn(0, 100).toString())

        // SET1
        swSet1Mode.isChecked = raw.set1ModeAuto
        tvSet1ModeLabel.text = if (raw.set1ModeAuto) "Auto" else "Manual"
        // Pressures use the same 10..800 range as the focus clamp, so a read value is never
        // flagged by the clamp once the field loses focus.
        etSet1Pressure.setText(raw.set1Pressure.coerceIn(10, 800).toString())
        etSet1Power.setText(raw.set1Power.coerceIn(0, 99).toString())

        // SET2
        swSet2Mode.isChecked = raw.set2ModeAuto
        tvSet2ModeLabel.text = if (raw.set2ModeAuto) "Auto" else "Manual"
        etSet2Pressure.setText(raw.set2Pressure.coerceIn(10, 800).toString())
        etSet2Power.setText(raw.set2Power.coerceIn(0, 99).toString())

        // Boost
        spBoostFrequency.setSelection(boostValueToSpinnerPos(raw.boostFrequency))
        // boostValueToSpinnerPos already handles out-of-range frequencies, so none is coerced
        // here.
        etBoostDuration.setText(raw.boostDuration.coerceIn(10, 60).toString())
        boostActH = raw.boostActH.coerceIn(0, 23)
        boostActM = raw.boostActM.coerceIn(0, 59)
        setTimeText(btnBoostActivation, boostActH, boostActM)

        // Settings
        swErval.isChecked = raw.erval
        tvErvalLabel.text = if (raw.erval) "avrg" else "SET V"
        swOut.isChecked = raw.outNC
        tvOutLabel.text = if (raw.outNC) "NC" else "NO"
        swInLevel.isChecked = raw.inLevelNC
        tvInLevelLabel.text = if (raw.inLevelNC) "NC" else "NO"
        spInMode.setSelection(raw.inMode.coerceIn(0, 4))
        swDst.isChecked = raw.dst
        tvDstLabel.text = if (raw.dst) "ON" else "OFF"

        // Modbus
        spModbusBaud.setSelection((raw.modbusBaud - 1).coerceIn(0, 10))
        etModbusAddress.setText(raw.modbusAddress.coerceIn(1, 247).toString())
        spModbusAccess.setSelection(raw.modbusAccess.coerceIn(0, 2))
    }

    /**
     * Builds the NFC write payload from the widgets. Each numeric field is clamped here too,
     * because the user can press Write while a field still has focus and its focus clamp has not
     * run yet.
     */
    internal fun collectDataFromUi(): ParametersNfc.ParamsData {
        val a0Max = etInt(etA0Max, Defaults.A0_MAX).coerceIn(0, 99)
        val a0Min = etInt(etA0Min, Defaults.A0_MIN).coerceIn(0, 99)
        val set1Press = etInt(etSet1Pressure, Defaults.SET1_PRESSURE).coerceIn(10, 800)
        val set1Power = etInt(etSet1Power, Defaults.SET1_POWER).coerceIn(0, 99)
        val set2Press = etInt(etSet2Pressure, Defaults.SET2_PRESSURE).coerceIn(10, 800)
        val set2Power = etInt(etSet2Power, Defaults.SET2_POWER).coerceIn(0, 99)
        val boostDur = etInt(etBoostDuration, Defaults.BOOST_DURATION).coerceIn(10, 60)

        // Keep max at least 10 above min, powers inside min..max
        val fixedA0Max = max(a0Max, a0Min + 10)
        val fixedSet1Power = set1Power.coerceIn(a0Min, fixedA0Max)
        val fixedSet2Power = set2Power.coerceIn(a0Min, fixedA0Max)

        // Positional arguments: the order must match ParamsData's constructor. Modbus baud goes
        // out as 1..11, and boost frequency as the device value, not the spinner position.
        return ParametersNfc.ParamsData(
            spTimerMode.selectedItemPosition,
            timerOnH,
            timerOnM,
            timerOffH,
            timerOffM,
            fixedA0Max,
            a0Min,
            swSet1Mode.isChecked,
            set1Press,
            fixedSet1Power,
            swSet2Mode.isChecked,
            set2Press,
            fixedSet2Power,
            boostSpinnerPosToValue(spBoostFrequency.selectedItemPosition),
            boostDur,
            boostActH,
            boostActM,
            swErval.isChecked,
            swOut.isChecked,
            swInLevel.isChecked,
            spInMode.selectedItemPosition,
            swDst.isChecked,
            spModbusBaud.selectedItemPosition + 1, // 1..11
            etInt(etModbusAddress, Defaults.MODBUS_ADDRESS).coerceIn(1, 247),
            spModbusAccess.selectedItemPosition
        )
    }

}
