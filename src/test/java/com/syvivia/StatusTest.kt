package com.syvivia

import android.content.DialogInterface
import android.view.View
import com.syvivia.stub.ControllerStandIn.Companion.STATUS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusTest : AppTest() {

    private val error = "External device did not accept message. Try again."

    private fun shown() = listOf(
        R.id.tvMode, R.id.tvSubmode, R.id.tvSet, R.id.unitSet, R.id.tvErval, R.id.tvPressure,
        R.id.tvFan, R.id.tvInState, R.id.tvOutState, R.id.tvFw, R.id.tvSensorCal
    ).map { text(it) }

    @Test
    fun readShowsEveryFieldAndRedrawsItOnReturn() {
        launch()
        click(R.id.btnReadStatus)
        tap()
        assertEquals(listOf("Auto", "Set 1", "120", "Pa", "55", "118", "47", "OFF", "ON", "2.3", "-4"), shown())

        // Set 2 runs in manual mode: its power, in %.
        standIn.memory[STATUS + 1] = 2
        click(R.id.btnReadStatus)
        tap()
        assertEquals(listOf("Auto", "Set 2", "30", "%"), shown().take(4))

        // The Status screen is rebuilt on return and redraws the last values read.
        click(R.id.btnClock)
        click(R.id.btnStatus)
        assertEquals("Set 2", text(R.id.tvSubmode))
        assertEquals("-4", text(R.id.tvSensorCal))
    }

    @Test
    fun noActiveSetHidesTheUnit() {
        standIn.memory[STATUS + 1] = 3
        launch()
        click(R.id.btnReadStatus)
        tap()
        assertEquals(listOf("Purge", "--", "N/A"), shown().subList(1, 4))
        assertEquals(View.GONE, view(R.id.unitSet).visibility)
    }

    @Test
    fun sensorCalibrationAsksFirstAndIsRefusedWhileRunning() {
        launch()
        click(R.id.btnCalibrate)
        // Declining the confirm dialog sends no frame.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(standIn.frames.isEmpty())

        click(R.id.btnCalibrate)
        clickDialogButton()
        tap()
        assertNotNull(standIn.sensorCalibrationStarted)
        assertEquals("Device is in calibration mode for ~30 seconds.", dialogMessage())

        click(R.id.btnCalibrate)
        clickDialogButton()
        tap()
        assertEquals(error, dialogMessage())
    }

    @Test
    fun aReplyWithAnotherHeaderShowsTheError() {
        standIn.unsupported += 0x02
        launch()
        click(R.id.btnReadStatus)
        tap()
        assertEquals(error, dialogMessage())
        // A failed read leaves the fields empty.
        assertEquals("", text(R.id.tvMode))

        click(R.id.btnClock)
        // The Clock read also takes the device time from the status reply, so it fails the same
        // way and its button is enabled again.
        click(R.id.btnRead)
        tap()
        assertEquals(error, dialogMessage())
        assertTrue(view(R.id.btnRead).isEnabled)
    }
}
