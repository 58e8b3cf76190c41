/*
 * Stores a picked hour and minute on the fragment, shows them on the boost activation button and
 * flags the button if changed.
 */
package com.syvivia

/** Listener для кнопки Boost Activation Time */
internal class BoostActivationTimeSetter(
    private val fragment: ParametersFragment
) : (Int, Int) -> Unit {
    override fun invoke(h: Int, m: Int) {
        fragment.boostActH = h
        fragment.boostActM = m
        fragment.setTimeText(fragment.btnBoostActivation, h, m)
        // Either part differing is enough: 07:30 against a 07:45 baseline flags it.
        fragment.markChangedBg(
            fragment.btnBoostActivation,
            h != fragment.baseline.boostActH || m != fragment.baseline.boostActM
        )
    }
}
