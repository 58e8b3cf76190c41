package com.syvivia

import android.nfc.NfcAdapter
import android.view.View
import java.time.Duration
import java.time.LocalDateTime
import com.syvivia.stub.ControllerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class ClockTest : AppTest() {

    /**
     * Parses a time the screen shows, using ClockNfc.FMT.
     */
    private fun shownTime(id: Int) = LocalDateTime.parse(text(id), ClockNfc.FMT)

    private fun openClock() {
        launch()
        // The Clock tab button sits on the Status screen that launch opens first.
        click(R.id.btnClock)
    }

    private fun secondsApart(a: LocalDateTime, b: LocalDateTime) = Duration.between(a, b).abs().seconds

    @Test
    fun readShowsTheDeviceClockAndKeepsIt() {
        openClock()
        click(R.id.btnRead)
        tap()
        // The device keeps standard time; the screen adds the hour back where DST is in force.
        val device = LocalDateTime.parse(ClockNfc.adjustAndFormatAsLocal(standIn.now()), ClockNfc.FMT)
        assertTrue(secondsApart(device, shownTime(R.id.tvCurrentTime)) <= 1)
        val updatedAt = ClockNfc.adjustAndFormatAsLocal(LocalDateTime.of(2025, 1, 1, 8, 0))
        assertEquals(updatedAt, text(R.id.tvUpdatedAt))
        assertEquals("100.0", text(R.id.tvRtcCal))

        // An RTC word outside 9488..10511 shows as "--".
        standIn.memory[ControllerStandIn.PARAMS] = 0x30
        // 0x30 replaces the first byte of the RTC word, which comes first in the parameter blocks.
        // Read in either byte order, the word is then far above 10511: 0x3038 is 12344 and 0x3830
        // is 14384.
        click(R.id.btnRead)
        tap()
        assertEquals("--", text(R.id.tvRtcCal))

        // show() builds a new ClockFragment, so after this round trip the values can only come
        // from state kept outside the fragment.
        click(R.id.btnStatus)
        click(R.id.btnClock)
        assertEquals("--", text(R.id.tvRtcCal))
        assertEquals(updatedAt, text(R.id.tvUpdatedAt))
    }

    @Test
    fun setTimeGivesTheDeviceThePhoneTime() {
        openClock()
        click(R.id.btnSetTime)
        tap()
        val phone = ClockNfc.nowAsWinter().first.toLocalDateTime()
        assertTrue(secondsApart(phone, standIn.now()) <= 1)
        assertTrue(secondsApart(LocalDateTime.now(), shownTime(R.id.tvUpdatedAt)) <= 1)
        assertEquals("Time has been set successfully.", dialogMessage())
        // After only a set-time exchange, the RTC calibration unit stays hidden.
        assertEquals(View.GONE, view(R.id.unitRtcCal).visibility)
    }

    @Test
    fun rtcCalibrationStartsOnceIn30Days() {
        openClock()
        click(R.id.btnCalibrateRtc)
        tap()
        assertTrue(dialogMessage()!!.startsWith("RTC calibration has started."))
        assertTrue(secondsApart(ClockNfc.nowAsWinter().first.toLocalDateTime(), standIn.lastRtcCalibration!!) <= 1)

        click(R.id.btnCalibrateRtc)
        tap()
        assertTrue(dialogMessage()!!.startsWith("You’ve calibrated the clock less than 30 days ago."))

        // A controller that was never calibrated replies with a zeroed date.
        standIn.lastRtcCalibration = null
        click(R.id.btnCalibrateRtc)
        tap()
        assertTrue(dialogMessage()!!.startsWith("RTC calibration has started."))
    }

    @Test
    fun nfcOffOrAbsentWarnsAndSendsNothing() {
        // NFC is switched off before launch, so every screen is built while NFC is unavailable.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false)
        launch()
        for ((tab, buttons) in listOf(
            R.id.btnStatus to listOf(R.id.btnReadStatus, R.id.btnCalibrate),
            R.id.btnClock to listOf(R.id.btnRead, R.id.btnSetTime, R.id.btnCalibrateRtc),
            R.id.btnParams to listOf(R.id.btnRead, R.id.btnWrite)
        )) {
            // Status opens at launch, so only the other tabs are clicked.
            if (tab != R.id.btnStatus) click(tab)
            assertEquals(View.VISIBLE, view(R.id.tvNfcWarning).visibility)
            for (button in buttons) {
                assertFalse(view(button).isEnabled)
                // performClick runs the click listener even on a disabled view. The Status and
                // Clock buttons are therefore clicked anyway, to see that each one shows the NFC
                // dialog. The Parameters buttons are only checked as disabled.
                if (tab != R.id.btnParams) {
                    click(button)
                    assertEquals("Turn on NFC to talk to the device.", dialogMessage())
                }
            }
            // Goes back to Status, so the hardware check below starts from the launch screen.
            if (tab == R.id.btnParams) click(R.id.btnStatus)
        }

        // No NFC hardware at all.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        // A freshly built Clock screen must also warn when the phone reports no NFC hardware at
        // all.
        click(R.id.btnClock)
        assertEquals(View.VISIBLE, view(R.id.tvNfcWarning).visibility)
        click(R.id.btnRead)
        assertEquals("Turn on NFC to talk to the device.", dialogMessage())
        assertTrue(standIn.frames.isEmpty())
    }
}
