/*
 * Holds one immutable snapshot of the editable parameters: timer mode and on/off times, two
 * setpoint sets, boost timing, input/output flags and Modbus link settings.
 */
package com.syvivia

/**
 * As a data class, copy() yields an edited state and equals() compares every field.
 */
data class ParamsUiState(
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
    /** 1..11, as on the device and in the JSON file. */
    val modbusBaud: Int,
    val modbusAddress: Int,
    val modbusAccess: Int
)
