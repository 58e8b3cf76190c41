/*
 * Checks navigation. Every drawer item and every tab-button switch must show the right screen and
 * keep the drawer's checked item in step. Leaving a screen while it waits for a tap must end
 * quietly, with no dialog and nothing sent. Both tests begin on the Status screen that launch
 * opens.
 */
package com.syvivia

import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    @Test
    fun drawerAndTabsOpenEachScreen() {
        val activity = launch()
        assertTrue(screen() is StatusFragment)

        val nav = activity.findViewById<NavigationView>(R.id.nav_view)
        for ((item, type) in listOf(
            R.id.nav_clock to ClockFragment::class, R.id.nav_parameters to ParametersFragment::class,
            R.id.nav_help to HelpFragment::class, R.id.nav_about to AboutFragment::class,
            R.id.nav_status to StatusFragment::class
        )) {
            // performIdentifierAction runs the drawer's item listener as a tap would, and idle
            // lets the asynchronous fragment commit finish.
            nav.menu.performIdentifierAction(item, 0)
            idle()
            assertTrue(type.isInstance(screen()))
            assertEquals(item, nav.checkedItem?.itemId)
            if (item == R.id.nav_about) {
                // The expected text comes from the build's version name.
                assertEquals("Version 1.6.0", activity.findViewById<TextView>(R.id.tv_version).text.toString())
            }
        }

        // The tab buttons atop each screen: Status -> Clock -> Parameters -> Status -> Parameters -> Clock -> Status
        for ((tab, type) in listOf(
            R.id.btnClock to ClockFragment::class, R.id.btnParams to ParametersFragment::class,
            R.id.btnStatus to StatusFragment::class, R.id.btnParams to ParametersFragment::class,
            R.id.btnClock to ClockFragment::class, R.id.btnStatus to StatusFragment::class
        )) {
            // The sequence walks each ordered pair of the three tabs once, starting and ending on
            // Status.
            click(tab)
            assertTrue(type.isInstance(screen()))
        }
        // Tab buttons also go through triggerMenu, so the drawer's checked item ends on Status.
        assertEquals(R.id.nav_status, nav.checkedItem?.itemId)
    }

    @Test
    fun leavingAScreenWhileItWaitsForTheDeviceShowsNoError() {
        launch()
        // Each screen waits for a tap, then the user leaves it for the next one.
        for ((button, tab) in listOf(
            R.id.btnReadStatus to R.id.btnClock, R.id.btnSetTime to R.id.btnParams, R.id.btnRead to R.id.btnStatus
        )) {
            // Each button arms an exchange that waits for a tap: reading status on Status, setting
            // the time on Clock, then reading on Parameters. Each is the screen the previous tab
            // opened, and btnRead is shared by the Clock and Parameters screens.
            click(button)
            click(tab)
            assertNull(dialogMessage())
        }
        assertTrue(standIn.frames.isEmpty())
    }
}
