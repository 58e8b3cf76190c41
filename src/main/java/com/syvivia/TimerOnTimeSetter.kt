/*
 * Stores a picked hour and minute as the fragment's timer-on time, shows them on its button and
 * flags the button.
 */
package com.syvivia

/** Listener для кнопки Timer On */
internal class TimerOnTimeSetter(
    private val fragment: ParametersFragment
) : (Int, Int) -> Unit {
    override fun invoke(h: Int, m: Int) {
        fragment.timerOnH = h
        fragment.timerOnM = m
        fragment.setTimeText(fragment.btnTimerOn, h, m)
        // The button counts as changed when the hour or the minute differs from the baseline.
        fragment.markChangedBg(
            fragment.btnTimerOn,
            h != fragment.baseline.timerOnH || m != fragment.baseline.timerOnM
        )
    }
}
