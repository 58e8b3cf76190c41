package com.syvivia

import android.app.Activity
import android.nfc.tech.NfcV
import com.syvivia.ClockNfc.ENABLE_MAILBOX_MSG
import com.syvivia.ClockNfc.dump
import com.syvivia.ClockNfc.makeReadMsg
import com.syvivia.ClockNfc.makeRequestMsg
import com.syvivia.ClockNfc.pollMailboxLen
import com.syvivia.ClockNfc.sleep
import com.syvivia.ClockNfc.trans
import com.syvivia.ClockNfc.u16
import com.syvivia.ClockNfc.u8

/**
 * Status and sensor calibration over the same NFC-V mailbox exchange as ClockNfc: enable the
 * mailbox, write a one-byte request, poll the reply length, read the reply.
 *
 * Status request 0x02, reply (as read, flags byte first):
 * - [0] response flags, [1] header 0x82
 * - [2..7] device time: hour, minute, second, year - 2000, month, day (ClockNfc reads these)
 * - [8] mode (0 Off, 1 Manual, 2 Auto), [9] submode (0 Off, 1 Set 1, 2 Set 2, 3 Purge, 4 Boost, 5 Erval)
 * - [10] mode of the active set: 1 auto (its value is a pressure in Pa), 0 manual (a power in %)
 * - [11..12] value of the active set, unsigned, [13..14] erval, unsigned
 * - [15..16] pressure in Pa, signed, [17] fan in %
 * - [18] IN state, [19] OUT state (1 on, 0 off)
 * - [20] firmware major, [21] firmware minor
 * - [22..23] sensor calibration offset in Pa, signed
 * Two-byte values are big-endian.
 *
 * Sensor calibration request 0x04, reply: [0] flags, [1] header 0x84, [2] 0 started, else refused.
 */
object StatusNfc {

    private const val STATUS_LEN = 24

    suspend fun readStatus(activity: Activity): StatusReadResult = ClockNfc.withTagNfcV(activity) { nfcV ->
        val raw = exchange("STATUS", nfcV, 0x02, 0x82)
        if (raw.size < STATUS_LEN) throw IllegalStateException("Status too short: ${raw.size}")

        fun s16(i: Int) = u16(raw[i], raw[i + 1]).toShort().toInt()
        val submode = u8(raw[9])
        // Only the Set 1 and Set 2 submodes run a set, so only then has the set value a unit.
        val setActive = submode == 1 || submode == 2

        StatusReadResult(
            mode = u8(raw[8]),
            submode = submode,
            setValue = if (setActive) u16(raw[11], raw[12]).toString() else "--",
            setUnit = if (!setActive) "N/A" else if (u8(raw[10]) == 1) "Pa" else "%",
            erval = u16(raw[13], raw[14]).toString(),
            pressurePa = s16(15).toString(),
            fanPercent = u8(raw[17]).toString(),
            inState = if (u8(raw[18]) == 1) "ON" else "OFF",
            outState = if (u8(raw[19]) == 1) "ON" else "OFF",
            fwVersion = "${u8(raw[20])}.${u8(raw[21])}",
            sensorCalPa = s16(22).toString()
        )
    }

    /** True when the device started the calibration, false when it refused. */
    suspend fun calibrateSensor(activity: Activity): Boolean = ClockNfc.withTagNfcV(activity) { nfcV ->
        val ack = exchange("CAL SENSOR", nfcV, 0x04, 0x84)
        ack.getOrNull(2)?.toInt() == 0
    }

    private fun exchange(label: String, nfcV: NfcV, requestCode: Int, header: Int): ByteArray {
        trans("ENABLE_MAILBOX", nfcV, ENABLE_MAILBOX_MSG); sleep(50)
        trans("REQ $label", nfcV, makeRequestMsg(requestCode)); sleep(50)
        val len = pollMailboxLen(nfcV, 1500) ?: throw IllegalStateException("No $label reply in mailbox")
        val raw = trans("READ $label", nfcV, makeReadMsg(len)); sleep(50)
        if (raw.size < 2 || u8(raw[1]) != header) {
            dump("$label RAW", raw)
            throw IllegalStateException("Unexpected $label header: ${raw.getOrNull(1)?.toUByte()}")
        }
        return raw
    }
}
