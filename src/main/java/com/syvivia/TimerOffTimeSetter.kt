/*
 * Stores a picked hour and minute as the fragment's timer-off time, shows them on its button and
 * flags the button.
 */
package com.syvivia

/** Listener для кнопки Timer Off */
internal class TimerOffTimeSetter(
    private val fragment: ParametersFragment
) : (Int, Int) -> Unit {
    override fun invoke(h: Int, m: Int) {
        fragment.timerOffH = h
        fragment.timerOffM = m
        fragment.setTimeText(fragment.btnTimerOff, h, m)
        // The button counts as changed when the hour or the minute differs from the baseline.
        fragment.markChangedBg(
            fragment.btnTimerOff,
            h != fragment.baseline.timerOffH || m != fragment.baseline.timerOffM
        )
    }
}
