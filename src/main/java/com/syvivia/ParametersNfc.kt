/*
 * Reads and writes a device's settings kept in two 16-byte regions of an ISO 15693 (NfcV) tag,
 * using raw commands. Both public functions suspend in withTagNfcV until a tag is tapped, then run
 * their body on the connected NfcV. readParameters decodes the bytes into ParamsRaw.
 * writeParameters first reads bytes 0..1 of block 8 so it can keep them, builds two 16-byte
 * payloads from ParamsData and writes them with the mailbox disabled. The read and write layouts
 * use the same offsets, so a written value is read back from the same position.
 */
package com.syvivia

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Работа с параметрами KTS через SLIX (ISO 15693) в raw-режиме NfcV.
 * Читаем сразу KTS_MEM + (KTS_MEM+4) по 16 байт.
 * Пишем KTS_MEM+0 и KTS_MEM+4; байты 0..1 первого блока (переключатель/связь) сохраняем.
 */
object ParametersNfc {

    private const val TAG = "ParametersNfc"

    // SLIX физические границы (KTS_MEM=8)
    private const val BLK_FIRST  = 8
    /**
     * Block 12 is four blocks after BLK_FIRST, so with the 4-byte blocks these reads assume, the
     * two regions form one contiguous 32-byte range.
     */
    private const val BLK_SECOND = 12

    // Команды ISO 15693 и управление mailbox
    private const val CMD_READ_MULT  = 0x23
    /**
     * The count byte of these multiple-block commands is the block count minus one, so count = 3
     * covers four blocks and count = 0 covers one.
     */
    private const val CMD_WRITE_MULT = 0x24
    /**
     * writeParameters sends these frames around its writes; the two arrays differ only in their
     * last byte.
     */
    private val ENABLE_MAILBOX  = byteArrayOf(0x02, 0xAE.toByte(), 0x02, 0x0D, 0x01)
    private val DISABLE_MAILBOX = byteArrayOf(0x02, 0xAE.toByte(), 0x02, 0x0D, 0x00)

    /**
     * Данные для записи
     */
    data class ParamsData(
        val timerMode: Int,
        val timerOnH: Int,
        val timerOnM: Int,
        val timerOffH: Int,
        val timerOffM: Int,
        val a0Max: Int,
        val a0Min: Int,
        val set1ModeAuto: Boolean,
        val set1Pressure: Int,      // unsigned 16
        val set1Power: Int,
        val set2ModeAuto: Boolean,
        val set2Pressure: Int,      // unsigned 16
        val set2Power: Int,
        val boostFrequency: Int,
        val boostDuration: Int,
        val boostActH: Int,
        val boostActM: Int,
        val erval: Boolean,
        val outNC: Boolean,
        val inLevelNC: Boolean,
        val inMode: Int,
        val dst: Boolean,
        val modbusBaud: Int,
        val modbusAddress: Int,
        val modbusAccess: Int
    )

    /**
     * Сырые данные для чтения (те же имена, что и ParamsData)
     */
    data class ParamsRaw(
        val timerMode: Int,
        val timerOnH: Int,
        val timerOnM: Int,
        val timerOffH: Int,
        val timerOffM: Int,
        val a0Max: Int,
        val a0Min: Int,
        val set1ModeAuto: Boolean,
        val set1Pressure: Int,
        val set1Power: Int,
        val set2ModeAuto: Boolean,
        val set2Pressure: Int,
        val set2Power: Int,
        val boostFrequency: Int,
        val boostDuration: Int,
        val boostActH: Int,
        val boostActM: Int,
        val erval: Boolean,
        val outNC: Boolean,
        val inLevelNC: Boolean,
        val inMode: Int,
        val dst: Boolean,
        val modbusBaud: Int,
        val modbusAddress: Int,
        val modbusAccess: Int
    )

    // ---------------- Публичное API ----------------

    /**
     * Чтение параметров.
     */
    suspend fun readParameters(activity: Activity): ParamsRaw = withTagNfcV(activity) { nfcv ->
        // читаем понятную пару: [first16][next16]
        val first16 = readBlocks(nfcv, BLK_FIRST, count = 3) // 16 байт
        // Each read asks for four blocks, which the code expects to yield 16 bytes once the status
        // byte is dropped.
        val next16  = readBlocks(nfcv, BLK_SECOND, count = 3)
        // A short response would push the fixed indexes below out of range, so it is rejected here
        // with an IllegalStateException; extra bytes are ignored.
        if (first16.size < 16 || next16.size < 16) error("Invalid data size")

        // Masks to 0..255, so 0xF4 reads as 244 rather than -12.
        fun u8(b: Byte) = b.toInt() and 0xFF

        val timerMode     = u8(first16[2])
        val timerOnH      = u8(first16[3])
        val timerOnM      = u8(first16[4])
        val timerOffH     = u8(first16[5])
        val timerOffM     = u8(first16[6])

        val a0Max         = u8(first16[7])
        val a0Min         = u8(first16[8])

        // A flag is true only for the exact value 1; 0, 2 or 0xFF all decode as false.
        val set1ModeAuto  = u8(first16[9]) == 1
        // Big-endian 16-bit value: bytes 0x01, 0xF4 give 256 * 1 + 244 = 500, within the range
        // 0..65535.
        val set1Pressure  = 0x100*u8(first16[10]) + u8(first16[11])
        val set1Power     = u8(first16[12])

        val set2ModeAuto  = u8(first16[13]) == 1
        val set2Pressure  = 0x100*u8(first16[14]) + u8(first16[15])
        // The second region continues the layout with set2Power; its bytes 13..15 are not decoded.
        val set2Power     = u8(next16[0])

        val boostFrequency= u8(next16[1])
        val boostDuration = u8(next16[2])
        val boostH        = u8(next16[3])
        val boostM        = u8(next16[4])
        val erval         = u8(next16[5]) == 1
        val outNC         = u8(next16[6]) == 1
        val inLevelNC     = u8(next16[7]) == 1
        val inMode        = u8(next16[8])
        val dst           = u8(next16[9]) == 1
        val modbusBaud    = u8(next16[10])
        val modbusAddress = u8(next16[11])
        val modbusAccess  = u8(next16[12])

        ParamsRaw(
            timerMode, timerOnH, timerOnM, timerOffH, timerOffM,
            a0Max, a0Min,
            set1ModeAuto, set1Pressure, set1Power,
            set2ModeAuto, set2Pressure, set2Power,
            boostFrequency, boostDuration, boostH, boostM, erval,
            outNC, inLevelNC, inMode, dst,
            modbusBaud, modbusAddress, modbusAccess
        )
    }

    /**
     * Запись параметров.
     * Пишем два слова: [KTS_MEM+0] из (keep two bytes + 14 bytes) и [KTS_MEM+4] (16 bytes).
     * Байты 0..1 первого блока (переключатель/связь) сохраняем и пишем первыми.
     */
    suspend fun writeParameters(activity: Activity, d: ParamsData): Unit = withTagNfcV(activity) { nfcv ->

        // 1) Mailbox OFF (молча)
        try { dump("TX DISABLE MB", DISABLE_MAILBOX); dump("RX DISABLE MB", nfcv.transceive(DISABLE_MAILBOX)) } catch (_: Throwable) {}

        // 2) Прочитаем первый блок, чтобы сохранить байты 0..1
        val firstBlock = readBlocks(nfcv, BLK_FIRST, count = 0) // 4 байта
        // Bytes 0..1 of block 8 are written back unchanged; if the response is shorter, 0 is
        // written in their place.
        val keep0 = firstBlock.getOrNull(0) ?: 0 // смещение KTS_MEM+0
        val keep1 = firstBlock.getOrNull(1) ?: 0 // смещение KTS_MEM+1

        // 3) Соберём данные для записи
        // Разложим 16-битные поля

        fun toTwoBytes(v: Int): Pair<Int, Int> {
            // Splits the value into bytes in the same order that readParameters decodes them: 500
            // gives hi 1 and lo 244. Bits above 16 are dropped, so 66036 writes the same bytes as
            // 500.
            val hi = (v shr 8) and 0xFF
            val lo = v and 0xFF
            return hi to lo
        }
        val (set1Hi, set1Lo) = toTwoBytes(d.set1Pressure)
        val (set2Hi, set2Lo) = toTwoBytes(d.set2Pressure)

        // Словo #1: [keep0][keep1][timerMode][timerOnH][timerOnM][timerOffH][timerOffM][a0Max][a0Min]
        val first16 = byteArrayOf(
            keep0, keep1,
            b(d.timerMode),
            b(d.timerOnH),  b(d.timerOnM),
            b(d.timerOffH), b(d.timerOffM),
            b(d.a0Max), b(d.a0Min),
            b(if (d.set1ModeAuto) 1 else 0), b(set1Hi), b(set1Lo), b(d.set1Power),
            b(if (d.set2ModeAuto) 1 else 0), b(set2Hi), b(set2Lo)
        )

        // Словo #2: [set2Power][f][u][actH][actM][erval][outNC][inNC][inMode][dst][brb][brs][brc]+3 нуля
        val next16 = byteArrayOf(
            b(d.set2Power),
            b(d.boostFrequency),
            b(d.boostDuration),
            b(d.boostActH),
            b(d.boostActM),
            b(if (d.erval) 1 else 0),
            b(if (d.outNC) 1 else 0),
            b(if (d.inLevelNC) 1 else 0),
            b(d.inMode),
            b(if (d.dst) 1 else 0),
            b(d.modbusBaud),
            b(d.modbusAddress),
            b(d.modbusAccess),
            0, 0, 0
        )

        // 4) Записываем двумя командами по 4 блока (16 байт за команду)
        writeBlocks(nfcv, BLK_FIRST,  count = 3, payload = first16)  // 16 байт
        // Block 8 is written before block 12. If either write throws, the function stops there and
        // the mailbox-enable frame is not sent.
        writeBlocks(nfcv, BLK_SECOND, count = 3, payload = next16)   // 16 байт

        // 5) Mailbox ON (молча)
        try { dump("TX ENABLE MB", ENABLE_MAILBOX); dump("RX ENABLE MB", nfcv.transceive(ENABLE_MAILBOX)) } catch (_: Throwable) {}
    }

    // ---------------- Вспомогательные низкоуровневые ----------------

    /** ReadMultipleBlocks (0x23): первым идёт физический номер блока. */
    private fun readBlocks(nfcv: NfcV, firstBlock: Int, count: Int): ByteArray {
        // Frame layout: the ISO 15693 flags byte 0x02 (high data rate, no UID), then the command,
        // the first block and the block count minus one.
        val cmd = byteArrayOf(0x02, CMD_READ_MULT.toByte(), b(firstBlock), b(count))
        dump("TX READ", cmd)
        val resp = nfcv.transceive(cmd)
        dump("RX READ", resp)
        // The first response byte is the ISO 15693 flags byte. Any value other than 0x00, or an
        // empty response, throws with that status.
        if (resp.isEmpty() || (resp[0].u8() != 0x00)) {
            error("READ failed: st=${resp.getOrNull(0)?.toUByte()}")
        }
        // Drops the flags byte and returns only the block data, concatenated in block order.
        return resp.drop(1).toByteArray() // блоки подряд
    }

    /** WriteMultipleBlocks (0x24): НЕТ байта длины. Сначала номер блока, потом count, потом данные. */
    private fun writeBlocks(nfcv: NfcV, firstBlock: Int, count: Int, payload: ByteArray) {
        // Four header bytes followed by the payload; callers pass 16 bytes with count = 3, that
        // is, four 4-byte blocks.
        val cmd = ByteArray(4 + payload.size)
        cmd[0] = 0x02
        cmd[1] = CMD_WRITE_MULT.toByte()
        cmd[2] = b(firstBlock)   // ВАЖНО: сначала физический блок
        cmd[3] = b(count)        // затем количество блоков
        System.arraycopy(payload, 0, cmd, 4, payload.size)
        dump("TX WRITE", cmd)
        val resp = nfcv.transceive(cmd)
        dump("RX WRITE", resp)
        // Uses the same status rule as readBlocks; a throw here ends the rest of writeParameters.
        if (resp.isEmpty() || (resp[0].u8() != 0x00)) {
            error("WRITE failed: st=${resp.getOrNull(0)?.toUByte()}")
        }
    }

    // ---------------- Утилиты ----------------

    private fun b(v: Int): Byte = (v and 0xFF).toByte()
    /**
     * Unsigned conversion that treats a null byte as 0.
     */
    private fun Byte?.u8(): Int = (this ?: 0).toInt() and 0xFF
    private fun dump(label: String, data: ByteArray) {
        // Logs each frame at debug level as space-separated two-digit hex, for example "02 23 08
        // 03" for the four-block read starting at block 8.
        Log.d(TAG, "$label: ${data.joinToString(" ") { "%02X".format(it) }}")
    }

    /**
     * Turns a reader-mode callback into a suspending call. It waits for a tag, runs block on the
     * callback's thread with the connected NfcV, and resumes with the result or the exception.
     * Reader mode stays enabled until success, failure or cancellation.
     */
    private suspend fun <T> withTagNfcV(activity: Activity, block: (NfcV) -> T): T =
        suspendCancellableCoroutine { cont ->
            val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
            if (adapter == null) {
                // A device with no NFC adapter fails at once instead of waiting.
                cont.resumeWithException(IllegalStateException("NFC adapter is null"))
                return@suspendCancellableCoroutine
            }
            val cb = NfcAdapter.ReaderCallback { tag: Tag ->
                try {
                    // A non-NfcV tag goes to the catch below and ends the wait with an exception;
                    // it does not keep waiting for another tag.
                    val nfcv = NfcV.get(tag) ?: error("Tag is not NfcV")
                    nfcv.connect()
                    // use closes the connection after block returns or throws, before reader mode
                    // is disabled.
                    val result = nfcv.use(block)
                    adapter.disableReaderMode(activity)
                    cont.resume(result)
                } catch (t: Throwable) {
                    try { adapter.disableReaderMode(activity) } catch (_: Throwable) {}
                    cont.resumeWithException(t)
                }
            }
            // Polls only for NfcV tags, skips the platform NDEF check so raw commands reach the
            // tag directly, and silences the discovery sound.
            val flags = NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
            adapter.enableReaderMode(activity, cb, flags, null)

            // If the waiting coroutine is cancelled, reader mode is disabled so the callback no
            // longer fires.
            cont.invokeOnCancellation {
                try { adapter.disableReaderMode(activity) } catch (_: Throwable) {}
            }
        }
}
