/*
 * Reads a clock's time, last-update time and RTC calibration over NFC-V reader mode, and sets the
 * clock's time or calibrates its RTC from the phone's time. Each public suspend function passes
 * its steps to withTagNfcV, which waits for a tag, connects, runs the steps and then turns reader
 * mode off. Mailbox commands follow a fixed order: enable the mailbox, write a request, poll with
 * pollMailboxLen until a reply length appears, then read that many bytes and check the header
 * byte. Times travel as six bytes (hour, minute, second, two-digit year, month, day) with the DST
 * hour removed. nowAsWinter strips that hour before sending, and adjustAndFormatAsLocal adds it
 * back for display.
 */
package com.syvivia

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.os.SystemClock
import android.util.Log
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.suspendCancellableCoroutine

object ClockNfc {
    private const val TAG = "ClockNfc"

    /**
     * Each public operation sends this first, before any request or mailbox read.
     */
    internal val ENABLE_MAILBOX_MSG = byteArrayOf(0x02, 0xAE.toByte(), 0x02, 0x0D, 0x01)
    internal fun makeRequestMsg(requestCode: Int): ByteArray = byteArrayOf(0x02, 0xAA.toByte(), 0x02, 0x00, requestCode.toByte())
    /**
     * Only the low 8 bits of the length are kept, so 256 would become 0. pollMailboxLen only
     * returns values from 0 to 255.
     */
    internal fun makeReadMsg(length: Int): ByteArray = byteArrayOf(0x02, 0xAC.toByte(), 0x02, 0x00, (length and 0xFF).toByte())
    private val REQUEST_LEN_MSG = byteArrayOf(0x02, 0xAB.toByte(), 0x02)
    /**
     * The reply to this direct read carries its data from index 1 onward. readClock skips byte 0.
     */
    internal val READ_UPDATED_AT_MSG = byteArrayOf(0x02, 0x23, 0x00, 0x01)
    internal val READ_RTC_CAL_MSG = byteArrayOf(0x02, 0x23, 0x08, 0x00)
    /**
     * Used both to format the results and, in calibrateRtc, to parse a formatted time back.
     */
    internal val FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    // ===== Public API =====

    /** Reads all info from the clock over NFC. */
    suspend fun readClock(activity: Activity): ClockResult = withTagNfcV(activity) { nfcV ->
        trans("ENABLE_MAILBOX", nfcV, ENABLE_MAILBOX_MSG); sleep(50)
        trans("REQ STATUS", nfcV, makeRequestMsg(0x02)); sleep(50)
        // Gives up after 1500 ms with no reply length, which fails the whole read.
        val len = pollMailboxLen(nfcV, 1500) ?: throw IllegalStateException("No status in mailbox")
        val statusRaw = trans("READ STATUS", nfcV, makeReadMsg(len)); sleep(50)

        // The header sits at index 1 and is masked to 0..255 before the compare, so a signed byte
        // cannot mismatch.
        if (statusRaw.size < 2 || (statusRaw[1].toInt() and 0xFF) != 0x82) {
            dump("STATUS RAW", statusRaw)
            throw IllegalStateException("Unexpected status header: ${statusRaw.getOrNull(1)?.toUByte()}")
        }

        val updatedRaw = trans("READ UPDATED_AT", nfcV, READ_UPDATED_AT_MSG); sleep(50)
        val rtcCalRaw = trans("READ RTC CAL", nfcV, READ_RTC_CAL_MSG); sleep(50)

        // The status time fields are bytes 2 to 7. A missing byte becomes 0 through u8, and a
        // month or day of 0 makes LocalDateTime.of throw, ending readClock with that exception.
        val clockDeviceTime = buildLocalFromBytes(u8(statusRaw.getOrNull(2)), u8(statusRaw.getOrNull(3)), u8(statusRaw.getOrNull(4)), u8(statusRaw.getOrNull(5)), u8(statusRaw.getOrNull(6)), u8(statusRaw.getOrNull(7)))
        val localTimeReal = adjustAndFormatAsLocal(clockDeviceTime)

        val updatedLocal = buildLocalFromBytes(u8(updatedRaw.getOrNull(1)), u8(updatedRaw.getOrNull(2)), u8(updatedRaw.getOrNull(3)), u8(updatedRaw.getOrNull(4)), u8(updatedRaw.getOrNull(5)), u8(updatedRaw.getOrNull(6)))
        val updatedAtLocal = adjustAndFormatAsLocal(updatedLocal)

        // Example: bytes 0x27 and 0x14 give 39 * 256 + 20 = 10004.
        val rtcWord = u16(rtcCalRaw.getOrNull(1), rtcCalRaw.getOrNull(2))
        // 10004 gives (10004 - 10000) * 2.5 = 10.0. The accepted range maps to -1280.0 through
        // 1277.5, and anything outside it is shown as "--".
        val ppm = if (rtcWord in 9488..10511) (rtcWord - 10000).times(2.5) else null

        ClockResult(
            deviceCurrentTime = localTimeReal,
            updatedAtTime = updatedAtLocal,
            rtcCalibration = ppm?.toString() ?: "--"
        )
    }

    /** Sets the clock time to the current phone time. */
    suspend fun setTime(activity: Activity): ClockResult = withTagNfcV(activity) { nfcV ->
        val (nowWinter, wasDst) = nowAsWinter()
        val h = nowWinter.hour; val m = nowWinter.minute; val s = nowWinter.second
        val yy = nowWinter.year % 100; val mm = nowWinter.monthValue; val dd = nowWinter.dayOfMonth

        trans("ENABLE_MAILBOX", nfcV, ENABLE_MAILBOX_MSG); sleep(50)
        // The time bytes follow the same h, m, s, yy, mm, dd order that buildLocalFromBytes reads
        // back.
        val setTimeCmd = byteArrayOf(0x02, 0xAA.toByte(), 0x02, 0x06, 0x03, b(h), b(m), b(s), b(yy), b(mm), b(dd))
        val setTimeResp = trans("SET TIME", nfcV, setTimeCmd); sleep(50)
        // Only a first byte of 0x01 is treated as a rejection. An empty reply falls through to
        // polling for the ack.
        if (setTimeResp.isNotEmpty() && setTimeResp[0].toUInt() == 0x01u) throw IllegalStateException("Set-time immediate NAK")

        val lenResp = pollMailboxLen(nfcV, 2000) ?: throw IllegalStateException("No set-time ack")
        val ackRaw = trans("READ SETTIME ACK", nfcV, makeReadMsg(lenResp)); sleep(50)
        if (ackRaw.size < 2 || (ackRaw[1].toInt() and 0xFF) != 0x83) {
            dump("SETTIME ACK RAW", ackRaw); throw IllegalStateException("Unexpected set-time header: ${ackRaw.getOrNull(1)?.toUByte()}")
        }

        // The shown time is the phone's time with the DST hour restored, not a value read back
        // from the clock.
        val displayLocal = if (wasDst) nowWinter.plusHours(1) else nowWinter
        val formatted = FMT.format(displayLocal)
        ClockResult(deviceCurrentTime = formatted, updatedAtTime = formatted, rtcCalibration = "N/A")
    }

    /** Calibrates the RTC to the current phone time. */
    suspend fun calibrateRtc(activity: Activity): RtcCalibrateResult = withTagNfcV(activity) { nfcV ->
        val (nowWinter, wasDst) = nowAsWinter()
        val h = nowWinter.hour; val m = nowWinter.minute; val s = nowWinter.second
        val yy = nowWinter.year % 100; val mm = nowWinter.monthValue; val dd = nowWinter.dayOfMonth

        trans("ENABLE_MAILBOX", nfcV, ENABLE_MAILBOX_MSG); sleep(50)
        val calCmd = byteArrayOf(0x02, 0xAA.toByte(), 0x02, 0x06, 0x01, b(h), b(m), b(s), b(yy), b(mm), b(dd))
        val calResp = trans("CALIBRATE RTC", nfcV, calCmd); sleep(50)
        if (calResp.isNotEmpty() && calResp[0].toUInt() == 0x01u) throw IllegalStateException("Calibrate immediate NAK")

        val lenResp = pollMailboxLen(nfcV, 2000) ?: throw IllegalStateException("No cal ack")
        val ackRaw = trans("READ CAL ACK", nfcV, makeReadMsg(lenResp)); sleep(50)
        if (ackRaw.size < 2 || (ackRaw[1].toInt() and 0xFF) != 0x81) {
            dump("CAL ACK RAW", ackRaw); throw IllegalStateException("Unexpected cal header: ${ackRaw.getOrNull(1)?.toUByte()}")
        }

        val displayLocal = if (wasDst) nowWinter.plusHours(1) else nowWinter
        val nowFormatted = FMT.format(displayLocal)
        val deviceTime = ClockResult(deviceCurrentTime = nowFormatted, updatedAtTime = nowFormatted, rtcCalibration = "N/A")

        // tooSoon is true when the time in the ack is less than 30 whole days before now. Any
        // decoding or parsing failure yields false instead of an error.
        val recentlyCalibrated = try {
            val lastCalLocal = buildLocalFromBytes(u8(ackRaw.getOrNull(2)), u8(ackRaw.getOrNull(3)), u8(ackRaw.getOrNull(4)), u8(ackRaw.getOrNull(5)), u8(ackRaw.getOrNull(6)), u8(ackRaw.getOrNull(7)))
            val lastCalDisplay = adjustAndFormatAsLocal(lastCalLocal)
            val zone = ZoneId.systemDefault()
            // Round-trips through FMT, so the comparison uses whole seconds in the system zone.
            val lastCalZdt = LocalDateTime.parse(lastCalDisplay, FMT).atZone(zone)
            Duration.between(lastCalZdt.toInstant(), displayLocal.toInstant()).toDays() < 30
        } catch (_: Throwable) { false }

        RtcCalibrateResult(clock = deviceTime, tooSoon = recentlyCalibrated)
    }

    // ===== Helpers =====

    internal fun nowAsWinter(): Pair<ZonedDateTime, Boolean> {
        val nowLocal = ZonedDateTime.now(ZoneId.systemDefault())
        val wasDst = nowLocal.zone.rules.isDaylightSavings(nowLocal.toInstant())
        // Example: 14:30 during DST is returned as 13:30 with wasDst true, and callers add the
        // hour back for display.
        val nowWinter = if (wasDst) nowLocal.minusHours(1) else nowLocal
        return nowWinter to wasDst
    }

    internal fun b(v: Int) = (v and 0xFF).toByte()
    /**
     * A null byte counts as 0, so short replies decode as zeros instead of throwing.
     */
    internal fun u8(byte: Byte?) = (byte?.toInt() ?: 0) and 0xFF
    internal fun u16(hi: Byte?, lo: Byte?) = (u8(hi) shl 8) + u8(lo)

    internal fun buildLocalFromBytes(h: Int, m: Int, s: Int, yy: Int, mm: Int, dd: Int): LocalDateTime {
        // yy is masked, so a byte of 25 gives 2000 + 25. Only the years 2000 to 2255 can be
        // produced.
        val year = 2000 + (yy and 0xFF)
        return LocalDateTime.of(year, mm, dd, h, m, s)
    }

    internal fun adjustAndFormatAsLocal(localWinter: LocalDateTime): String {
        val targetZone = ZoneId.systemDefault()
        val winterZdt = localWinter.atZone(targetZone)
        // The DST test uses the zone rules at the instant the standard-time value lands on. When
        // it applies, one hour is added, mirroring nowAsWinter.
        val isDst = targetZone.rules.isDaylightSavings(winterZdt.toInstant())
        val correctedLocal = if (isDst) winterZdt.plusHours(1) else winterZdt
        return FMT.format(correctedLocal)
    }

    // --- Low-level NFCV helpers ---

    internal fun dump(label: String, data: ByteArray) {
        Log.d(TAG, "$label: ${data.joinToString(" ") { "%02X".format(it) }}")
    }

    internal fun trans(label: String, nfcV: NfcV, cmd: ByteArray): ByteArray {
        dump("TX $label", cmd)
        val resp = nfcV.transceive(cmd)
        dump("RX $label", resp)
        return resp
    }

    /**
     * An interrupt ends the pause early and is not rethrown, so the NFC sequence carries on.
     */
    internal fun sleep(ms: Long) = try { Thread.sleep(ms) } catch (_: InterruptedException) {}

    internal fun pollMailboxLen(nfcV: NfcV, timeoutMs: Long): Int? {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // Each attempt is one transceive followed by a 50 ms pause, so a 2000 ms timeout allows
        // roughly forty attempts, fewer if the transceives are slow.
        while (SystemClock.elapsedRealtime() < deadline) {
            val r = trans("REQ LEN", nfcV, REQUEST_LEN_MSG)
            // Any first byte other than 0x01 is taken as ready, and the second byte is used as the
            // length to read.
            if (u8(r.getOrNull(0)) != 0x01) return u8(r.getOrNull(1)) // status ok
            sleep(50)
        }
        return null
    }

    // --- NFCV Wrapper ---

    internal suspend fun <T> withTagNfcV(activity: Activity, block: (NfcV) -> T): T =
        suspendCancellableCoroutine { cont ->
            val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
            if (nfcAdapter == null) {
                // Returning here means reader mode is never enabled when there is no adapter.
                cont.resumeWith(Result.failure(IllegalStateException("NFC adapter is null"))); return@suspendCancellableCoroutine
            }
            // Limits discovery to NFC-V tags, skips the platform NDEF probe, and silences the
            // discovery sound.
            val flags = NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
            val cb = object : NfcAdapter.ReaderCallback {
                override fun onTagDiscovered(tag: Tag) {
                    try {
                        val nfcV: NfcV = NfcV.get(tag) ?: throw IllegalStateException("Tag is not NfcV")
                        // use closes the connection after the block, whether it returns or throws.
                        nfcV.connect(); val out = nfcV.use(block)
                        // Reader mode is turned off before resuming, so no later tag is handled
                        // after this result has been delivered.
                        nfcAdapter.disableReaderMode(activity); cont.resumeWith(Result.success(out))
                    } catch (t: Throwable) {
                        // Errors from disabling are swallowed so the original failure is the one
                        // reported.
                        try { nfcAdapter.disableReaderMode(activity) } catch (_: Throwable) {}
                        cont.resumeWith(Result.failure(t))
                    }
                }
            }
            nfcAdapter.enableReaderMode(activity, cb, flags, null)
            // Cancelling the caller turns reader mode off, so a tag presented afterwards will not
            // run the block.
            cont.invokeOnCancellation { try { nfcAdapter.disableReaderMode(activity) } catch (_: Throwable) {} }
        }
}
