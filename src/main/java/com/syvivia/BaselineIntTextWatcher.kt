/*
 * Re-checks the field after every edit, reading the baseline fresh each time, and tells the
 * fragment whether the typed integer differs from it.
 */
package com.syvivia

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class BaselineIntTextWatcher(
    private val editText: EditText,
    private val getBaseline: () -> Int,
    private val fragment: ParametersFragment
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val v = editText.text.toString().toIntOrNull()
        val base = getBaseline()
        // Unparsable text falls back to the baseline, so with base 5, "abc" leaves the field
        // unmarked.
        fragment.markChangedBg(editText, (v ?: base) != base)
    }
}
