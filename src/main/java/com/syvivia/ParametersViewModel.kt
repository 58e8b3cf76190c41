/*
 * Keeps the latest ParamsUiState in LiveData; set assigns value, so call it on the main thread
 * only.
 */
package com.syvivia

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ParametersViewModel : ViewModel() {
    val lastParams = MutableLiveData<ParamsUiState>()
    fun set(state: ParamsUiState) { lastParams.value = state }
}
