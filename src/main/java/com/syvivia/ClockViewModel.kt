/*
 * Keeps the latest clock values as observable state that survives configuration changes.
 */
package com.syvivia

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ClockViewModel : ViewModel() {
    /**
     * Holds null until set is first called.
     */
    val lastClock = MutableLiveData<ClockUiState?>()
    /**
     * Setting value directly must happen on the main thread.
     */
    fun set(time: String, updatedAt: String, rtc: String) { lastClock.value = ClockUiState(time, updatedAt, rtc) }
}
