/*
 * Stand-in for the ventilation controller, a device the app reaches over NFC (NfcV, ISO 15693).
 * It is not the controller's firmware: it answers the frames the app sends, from its own block
 * memory, mailbox and clock, so that Robolectric runs of the app have a device to talk to.
 *
 * - ControllerStandIn: 4-byte block memory (READ / WRITE MULTIPLE BLOCKS 0x23 / 0x24), the mailbox
 *   (0xAE enable, 0xAA write request, 0xAB reply length, 0xAC read reply) and the requests of
 *   ClockNfc and StatusNfc (status 0x02, set time 0x03, RTC calibration 0x01, sensor calibration 0x04).
 * - ShadowControllerTag: hands every NfcV frame to the stand-in (shadows= in robolectric.properties).
 * - StandInApplication: NFC present and on, a new stand-in for every run (application= there too).
 */
package com.syvivia.stub

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import java.io.IOException
import java.time.Duration
import java.time.LocalDateTime
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock

class ControllerStandIn {

    /** Block memory: updated-at in blocks 0..1, parameters in 8..15 (RTC word first), status in 16..19. */
    val memory = ByteArray(BLOCKS * 4)
    /** Every frame the controller received, in order. */
    val frames = mutableListOf<ByteArray>()
    /** Request codes this controller's firmware does not know; it answers them with 0xFF. */
    val unsupported = mutableSetOf<Int>()
    /** When set, the phone leaves the field after this many more frames. */
    var framesUntilTagLost: Int? = null

    private var mailboxOn = false
    private var reply: ByteArray? = null

    // The clock keeps standard time and runs from the last time it was set.
    private var clockSetTo = LocalDateTime.of(2025, 1, 1, 8, 0, 0)
    private var clockSetAtMillis = System.currentTimeMillis()
    /** Null when the RTC was never calibrated: the reply then carries a zeroed date. */
    var lastRtcCalibration: LocalDateTime? = clockSetTo
    var sensorCalibrationStarted: LocalDateTime? = null
        private set

    init {
        putTime(UPDATED_AT, clockSetTo)
        // Parameter blocks 8..15, laid out as ParametersNfc reads them.
        intArrayOf(
            0x27, 0x38, 2, 21, 30, 7, 15, 80, 20, 1, 0, 120, 50, 0, 0, 40,
            30, 3, 20, 14, 45, 0, 1, 1, 4, 0, 6, 17, 2, 0, 0, 0
        ).forEachIndexed { i, v -> memory[PARAMS + i] = v.toByte() }
        // Status: mode, submode, erval (2), pressure (2), fan, IN, OUT, firmware (2), sensor offset (2).
        intArrayOf(2, 1, 0, 55, 0, 118, 47, 0, 1, 2, 3, 0xFF, 0xFC)
            .forEachIndexed { i, v -> memory[STATUS + i] = v.toByte() }
    }

    fun now(): LocalDateTime =
        clockSetTo.plus(Duration.ofMillis(System.currentTimeMillis() - clockSetAtMillis)).withNano(0)

    fun u8(offset: Int) = memory[offset].toInt() and 0xFF
    fun u16(offset: Int) = (u8(offset) shl 8) + u8(offset + 1)

    fun transceive(frame: ByteArray): ByteArray {
        framesUntilTagLost?.let { if (it <= 0) throw TagLostException("Tag was lost.") else framesUntilTagLost = it - 1 }
        frames += frame
        // A frame takes a few milliseconds on air, so Robolectric's clock moves on with it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(20))
        if (frame.size < 3) return ERROR
        return when (frame[1].toInt() and 0xFF) {
            0x23 -> readBlocks(frame)
            0x24 -> writeBlocks(frame)
            0xAE -> if (frame.size == 5 && frame[3].toInt() == 0x0D) {
                mailboxOn = frame[4].toInt() == 1
                if (!mailboxOn) reply = null
                OK
            } else ERROR
            0xAA -> writeRequest(frame)
            0xAB -> reply?.let { byteArrayOf(0, it.size.toByte()) } ?: ERROR
            0xAC -> reply?.let { msg ->
                val from = frame.getOrElse(3) { 0 }.toInt() and 0xFF
                val count = frame.getOrElse(4) { 0 }.toInt() and 0xFF
                reply = null
                OK + msg.copyOfRange(from, minOf(msg.size, from + count))
            } ?: ERROR
            else -> ERROR
        }
    }

    private fun readBlocks(frame: ByteArray): ByteArray {
        if (frame.size != 4) return ERROR
        val first = frame[2].toInt() and 0xFF
        val blocks = (frame[3].toInt() and 0xFF) + 1
        if (first + blocks > BLOCKS) return ERROR
        return OK + memory.copyOfRange(first * 4, (first + blocks) * 4)
    }

    private fun writeBlocks(frame: ByteArray): ByteArray {
        if (frame.size < 4) return ERROR
        val first = frame[2].toInt() and 0xFF
        val blocks = (frame[3].toInt() and 0xFF) + 1
        if (first + blocks > BLOCKS || frame.size != 4 + blocks * 4) return ERROR
        frame.copyInto(memory, first * 4, 4)
        return OK
    }

    /** A request: 0xAA, then its length - 1 and its bytes, the first of which is its code. */
    private fun writeRequest(frame: ByteArray): ByteArray {
        if (!mailboxOn || frame.size < 5 || frame.size != 5 + (frame[3].toInt() and 0xFF)) return ERROR
        val code = frame[4].toInt() and 0xFF
        val args = frame.copyOfRange(5, frame.size)
        reply = when {
            code in unsupported -> byteArrayOf(0xFF.toByte(), code.toByte())
            code == 0x02 -> byteArrayOf(0x82.toByte()) + timeBytes(now()) + status()
            code == 0x03 && args.size == 6 -> { setClock(args); byteArrayOf(0x83.toByte()) }
            code == 0x01 && args.size == 6 -> {
                val last = lastRtcCalibration
                setClock(args)
                // A calibration is started only when the last one is 30 days old or more.
                if (last == null || Duration.between(last, now()).toDays() >= 30) lastRtcCalibration = now()
                byteArrayOf(0x81.toByte()) + (last?.let(::timeBytes) ?: ByteArray(6))
            }
            code == 0x04 -> {
                // A sensor calibration runs for 30 seconds; a request meanwhile is refused.
                val running = sensorCalibrationStarted?.let { Duration.between(it, now()).seconds < 30 } == true
                if (!running) sensorCalibrationStarted = now()
                byteArrayOf(0x84.toByte(), if (running) 1 else 0)
            }
            else -> return ERROR
        }
        return OK
    }

    /** Status fields after the time, as StatusNfc's header comment lays them out. */
    private fun status(): ByteArray {
        val submode = u8(STATUS + 1)
        // The active set's mode and value come from its parameters: pressure when auto, power when manual.
        val set = if (submode == 2) PARAMS + 13 else PARAMS + 9
        val auto = u8(set) == 1
        val value = if (auto) u16(set + 1) else u8(set + 3)
        return memory.copyOfRange(STATUS, STATUS + 2) + byteArrayOf(if (auto) 1 else 0, (value shr 8).toByte(), value.toByte()) +
            memory.copyOfRange(STATUS + 2, STATUS + 13)
    }

    private fun setClock(t: ByteArray) {
        val time = LocalDateTime.of(2000 + t[3], t[4].toInt(), t[5].toInt(), t[0].toInt(), t[1].toInt(), t[2].toInt())
        clockSetTo = time
        clockSetAtMillis = System.currentTimeMillis()
        putTime(UPDATED_AT, time)
    }

    private fun putTime(offset: Int, t: LocalDateTime) = timeBytes(t).copyInto(memory, offset)

    /** Hour, minute, second, year - 2000, month, day. */
    private fun timeBytes(t: LocalDateTime) =
        intArrayOf(t.hour, t.minute, t.second, t.year - 2000, t.monthValue, t.dayOfMonth).map { it.toByte() }.toByteArray()

    companion object {
        const val BLOCKS = 32
        const val UPDATED_AT = 0
        const val PARAMS = 8 * 4
        const val STATUS = 16 * 4
        private val OK = byteArrayOf(0)
        private val ERROR = byteArrayOf(1, 0x0F)

        /** The controller of this run; StandInApplication makes a new one for every run. */
        lateinit var current: ControllerStandIn

        /** Holds the phone near the controller: the NFC adapter's reader callback gets it as an NfcV tag. */
        fun tap(context: Context) {
            shadowOf(Looper.getMainLooper()).idle()
            val extras = Bundle().apply { putByte(NfcV.EXTRA_RESP_FLAGS, 0); putByte(NfcV.EXTRA_DSFID, 0) }
            val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), intArrayOf(TagTechnology.NFC_V), arrayOf(extras), 0L)
            shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

@Implements(className = "android.nfc.tech.BasicTagTechnology")
class ShadowControllerTag {
    private var connected = false

    @Implementation protected fun connect() { connected = true }
    @Implementation protected fun close() { connected = false }
    @Implementation protected fun isConnected() = connected
    @Implementation protected fun getMaxTransceiveLengthInternal() = 253

    @Implementation
    protected fun transceive(data: ByteArray, raw: Boolean): ByteArray {
        if (!connected) throw IOException("Not connected")
        return ControllerStandIn.current.transceive(data)
    }
}

class StandInApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ControllerStandIn.current = ControllerStandIn()
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(this)).setEnabled(true)
    }
}
