/*
 * Keeps the latest status reading in LiveData for observers.
 */
package com.syvivia

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class StatusViewModel : ViewModel() {
    val lastStatus = MutableLiveData<StatusReadResult?>()
    /**
     * Uses setValue, so call it only on the main thread.
     */
    fun set(data: StatusReadResult) { lastStatus.value = data }
}
