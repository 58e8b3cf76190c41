package com.syvivia

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import com.syvivia.stub.ControllerStandIn.Companion.PARAMS
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParametersTest : AppTest() {

    /**
     * The order matters, because tests pick from shown() by position: 3 and 4 are the A0 pair, 11
     * is boost frequency and 12 is boost duration.
     */
    private val fields = listOf(
        R.id.spTimerMode, R.id.btnTimerOn, R.id.btnTimerOff, R.id.etA0Max, R.id.etA0Min,
        R.id.swSet1Mode, R.id.etSet1Pressure, R.id.etSet1Power, R.id.swSet2Mode, R.id.etSet2Pressure, R.id.etSet2Power,
        R.id.spBoostFrequency, R.id.etBoostDuration, R.id.btnBoostActivation,
        R.id.swErval, R.id.swOut, R.id.swInLevel, R.id.spInMode, R.id.swDst,
        R.id.spModbusBaud, R.id.etModbusAddress, R.id.spModbusAccess
    )

    /** What every widget shows: spinner items, switch states, texts. */
    private fun shown() = fields.map {
        // Spinners give their selected item's text and switches give true or false, so one list of
        // strings compares every kind of widget.
        when (val v = view(it)) {
            is Spinner -> v.selectedItem.toString()
            is Switch -> v.isChecked.toString()
            else -> text(it)
        }
    }

    private val fromStandIn = listOf(
        "Purge", "21:30", "07:15", "80", "20", "true", "120", "50", "false", "40", "30",
        "3 days", "20", "14:45", "false", "true", "true", "FILTER", "false", "9600", "17", "Full access"
    )
    /**
     * What a fresh screen shows before any read, and what restore brings back.
     */
    private val defaults = listOf(
        "Set 2", "22:00", "06:00", "45", "18", "true", "60", "35", "true", "30", "25",
        "7 days", "45", "12:00", "true", "false", "false", "Set2", "true", "115200", "1", "OFF"
    )

    /**
     * Compares the drawable resource a background was created from, so only the changed-field
     * drawable counts as a mark.
     */
    private fun marked(id: Int) = shadowOf(view(id).background).createdFromResId == R.drawable.field_bg_changed

    private fun openParameters() {
        launch()
        click(R.id.btnParams)
    }

    private fun read() {
        click(R.id.btnRead)
        tap()
    }

    private fun edit(id: Int, value: String) {
        (view(id) as EditText).setText(value)
        idle()
    }

    private fun select(id: Int, position: Int) {
        (view(id) as Spinner).setSelection(position)
        idle()
    }

    /** Answers the document picker that the icon opened with [file]. */
    private fun pick(icon: Int, file: File) {
        click(icon)
        // The icon's document request is the next activity started for result, and replying with
        // the file's URI acts as the user's pick.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /**
     * Saves the current screen through the save icon into a new temp file, and returns that file
     * for reading.
     */
    private fun saved(): File = File.createTempFile("params", ".json").also { pick(R.id.ivSave, it) }

    /**
     * Writes the JSON into a temp file and feeds it to the import icon's picker.
     */
    private fun import(json: String) = pick(R.id.ivImport, File.createTempFile("import", ".json").apply { writeText(json) })

    @Test
    fun readShowsTheDeviceValuesUnmarked() {
        openParameters()
        assertEquals(defaults, shown())
        read()
        assertEquals(fromStandIn, shown())
        // Values read from the device become the baseline, so none of them counts as an edit.
        assertTrue(fields.none { marked(it) })
    }

    @Test
    fun writeStoresTheScreenInTheDeviceBlocks() {
        openParameters()
        edit(R.id.etA0Max, "15")
        edit(R.id.etSet1Power, "95")
        edit(R.id.etSet2Pressure, "300")
        select(R.id.spBoostFrequency, 0)
        (view(R.id.swDst) as Switch).isChecked = false
        click(R.id.btnWrite)
        tap()
        assertEquals("Parameters were written successfully.", dialogMessage())

        // A0 max is raised to min + 10, the powers are kept inside min..max; the RTC word stays.
        val expected = intArrayOf(
            0x27, 0x38, 1, 22, 0, 6, 0, 28, 18, 1, 0, 60, 28, 1, 1, 44,
            25, 255, 45, 12, 0, 1, 0, 0, 2, 0, 11, 1, 0, 0, 0, 0
        ).map { it.toByte() }
        assertEquals(expected, standIn.memory.copyOfRange(PARAMS, PARAMS + 32).toList())
        // A successful write makes the written values the new baseline, so no widget stays marked.
        assertTrue(fields.none { marked(it) })

        read()
        // The sublist runs from A0 max to boost frequency and shows the clamped values the device
        // now holds.
        assertEquals(listOf("28", "18", "true", "60", "28", "true", "300", "25", "ON"), shown().subList(3, 12))
    }

    @Test
    fun aLostTagShowsTheErrorAndKeepsTheScreen() {
        openParameters()
        standIn.framesUntilTagLost = 3
        click(R.id.btnWrite)
        tap()
        assertEquals("External device did not accept message. Try again.", dialogMessage())
        // The button is usable again after the failure, and the screen keeps its unwritten
        // defaults.
        assertTrue(view(R.id.btnWrite).isEnabled)
        assertEquals(defaults, shown())
    }

    @Test
    fun restoreDefaults() {
        openParameters()
        read()
        edit(R.id.etA0Min, "30")
        // Restore goes back to the defaults, not to the values last read, and leaves nothing
        // marked.
        click(R.id.ivRestore)
        assertEquals(defaults, shown())
        assertTrue(fields.none { marked(it) })
        assertEquals("Default values were restored.", dialogMessage())
    }

    @Test
    fun aSavedFileImportsBackAndOldFilesGetModbusDefaults() {
        openParameters()
        read()
        val file = saved()
        assertEquals("File saved successfully.", dialogMessage())
        // Entry 14 is named for the second byte of the Set 2 pressure, so the file stores a
        // two-byte value as one entry per byte.
        assertEquals("Set 2 Pressure (Byte 2)", JSONObject(file.readText()).getJSONArray("parameters").getJSONObject(14).getString("name"))

        // Restoring first means a match afterwards can only come from the import.
        click(R.id.ivRestore)
        pick(R.id.ivImport, file)
        assertEquals("Import successful. Settings applied.", dialogMessage())
        assertEquals(fromStandIn, shown())
        assertTrue(fields.none { marked(it) })

        val old = JSONObject(file.readText())
        val entries = old.getJSONArray("parameters")
        // Removing index 25 three times drops entries 25, 26 and 27, since each removal shifts the
        // rest down. Those are the three Modbus fields, which then take their defaults.
        repeat(3) { entries.remove(25) }
        import(old.toString())
        assertEquals(fromStandIn.dropLast(3) + listOf("115200", "1", "OFF"), shown())
    }

    @Test
    fun aCorruptedFileChangesNothing() {
        openParameters()
        // The good file is saved from defaults before the A0 min edit, so an applied import would
        // visibly change the screen.
        val good = JSONObject(saved().readText())
        edit(R.id.etA0Min, "22")
        val before = shown()

        val wrongSource = JSONObject(good.toString()).put("source", "another-app")
        // Four removals at 24 leave the list shorter than the three missing Modbus entries that an
        // older file may lack.
        val short = JSONObject(good.toString()).apply { repeat(4) { getJSONArray("parameters").remove(24) } }
        val notANumber = JSONObject(good.toString()).apply { getJSONArray("parameters").getJSONObject(6).put("value", "high") }
        for (json in listOf(wrongSource, short, notANumber)) {
            // Reset clears the dialog history, so dialogMessage reports this import's dialog
            // rather than the previous one.
            ShadowDialog.reset()
            import(json.toString())
            assertTrue(dialogMessage()!!.startsWith("Import file is corrupted"))
            // A rejected file changes nothing, and the unsaved A0 min edit stays as well.
            assertEquals(before, shown())
        }
    }

    @Test
    fun importClampsAndMapsTheBoostFrequency() {
        openParameters()
        val json = JSONObject(saved().readText())
        val entries = json.getJSONArray("parameters")
        fun set(index: Int, value: Int) = entries.getJSONObject(index).put("value", value)
        set(6, 15); set(7, 40); set(11, 90); set(15, 5); set(16, 0); set(17, 99); set(26, 300)
        import(json.toString())
        // Max becomes min + 10, the powers fall inside min..max, the rest is clamped to its range.
        assertEquals(listOf("50", "40"), shown().subList(3, 5))
        // With these numbers: max 15 becomes 40 + 10 = 50, Set 1 power 90 is cut to 50, and Set 2
        // power 5 is raised to 40. Boost frequency 0 shows OFF, and boost duration 99 is cut to
        // 60.
        assertEquals(listOf("50", "40", "OFF", "60"), listOf(text(R.id.etSet1Power), text(R.id.etSet2Power)) + shown().subList(11, 13))
        // Address 300 is cut to 247, the top of its range.
        assertEquals("247", text(R.id.etModbusAddress))

        set(16, 255); set(6, 99)
        import(json.toString())
        // Frequency 255 shows as ON, the same code that writing spinner position 0 produced.
        // Further down, 200 shows as 30 days.
        assertEquals("ON", shown()[11])
        set(16, 200)
        import(json.toString())
        assertEquals("30 days", shown()[11])
    }

    @Test
    fun shareHandsOutTheJsonThroughTheFileProvider() {
        openParameters()
        read()
        click(R.id.ivShare)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/json", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI belongs to the app's FileProvider authority, and the test opens it
        // through the content resolver like any receiving app.
        assertEquals("com.syvivia.fileprovider", uri.authority)
        val json = activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertEquals(80, JSONObject(json).getJSONArray("parameters").getJSONObject(6).getInt("value"))
        // The shared file imports like a saved one.
        click(R.id.ivRestore)
        import(json)
        // Importing the shared JSON after a restore brings back every read value.
        assertEquals(fromStandIn, shown())
    }

    @Test
    fun editsAreMarkedUntilSetBackAndNumbersAreClamped() {
        openParameters()
        // A spinner, a switch and a text field are each moved away from their defaults.
        select(R.id.spInMode, 0)
        (view(R.id.swOut) as Switch).isChecked = true
        edit(R.id.etBoostDuration, "50")
        assertTrue(marked(R.id.spInMode) && marked(R.id.swOut) && marked(R.id.etBoostDuration))
        // Setting the spinner and switch back, and emptying the duration field, clears every mark.
        select(R.id.spInMode, 2)
        (view(R.id.swOut) as Switch).isChecked = false
        edit(R.id.etBoostDuration, "")
        assertFalse(marked(R.id.spInMode) || marked(R.id.swOut) || marked(R.id.etBoostDuration))

        // Each button opens a TimePickerDialog. 05:10 differs from all three defaults (22:00,
        // 06:00, 12:00), so each button must show it and be marked.
        for ((button, time) in listOf(R.id.btnTimerOn to "05:10", R.id.btnTimerOff to "05:10", R.id.btnBoostActivation to "05:10")) {
            click(button)
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
                updateTime(5, 10)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            assertEquals(time, text(button))
            assertTrue(marked(button))
        }

        val field = view(R.id.etModbusAddress) as EditText
        field.setText("300")
        // The address is clamped when the field loses focus, so the focus listener is called
        // directly.
        field.onFocusChangeListener.onFocusChange(field, false)
        assertEquals("247", text(R.id.etModbusAddress))
        assertEquals("Modbus address adjusted to 247 (1–247)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theScreenIsKeptWhenReopened() {
        openParameters()
        read()
        click(R.id.btnStatus)
        click(R.id.btnParams)
        // A new ParametersFragment is built on return, yet the read values and their unmarked
        // state come back.
        assertEquals(fromStandIn, shown())
        assertTrue(fields.none { marked(it) })
    }
}
