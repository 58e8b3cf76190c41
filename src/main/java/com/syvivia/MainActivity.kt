/*
 * Shows one screen at a time in a single container, chosen from the navigation drawer or from the
 * tab buttons on each screen. Both paths go through triggerMenu, which checks the drawer item and
 * then replaces the container's fragment, so the checked item follows the screen shown. Each
 * switch builds a new fragment, so a screen's own fields start fresh every time. The plain Help
 * screen and the About screen, which fills in its version line, are declared here too.
 */
package com.syvivia

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView

class MainActivity : AppCompatActivity() {

    private lateinit var drawer: DrawerLayout
    private lateinit var navView: NavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        drawer = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)

        // The toggle draws the toolbar's drawer icon and opens or closes the drawer. As a drawer
        // listener it follows the drawer's slides, and syncState sets the icon to match the
        // drawer's current state.
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        navView.setNavigationItemSelectedListener { item ->
            triggerMenu(item.itemId)
            drawer.closeDrawer(GravityCompat.START)
            // Returning true lets NavigationView show the tapped item as selected.
            true
        }
        // After a recreation the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) triggerMenu(R.id.nav_status)
    }

    /** Checks the drawer item and shows its screen; the tab buttons atop each screen call this. */
    fun triggerMenu(id: Int) {
        navView.setCheckedItem(id)
        show(id)
    }

    private fun show(id: Int) {
        // Any id not listed, nav_status included, falls back to the Status screen.
        val screen = when (id) {
            R.id.nav_clock -> ClockFragment()
            R.id.nav_parameters -> ParametersFragment()
            R.id.nav_help -> HelpFragment()
            R.id.nav_about -> AboutFragment()
            else -> StatusFragment()
        }
        // replace drops the previous screen. commit is asynchronous, so the new fragment is
        // attached only once the main looper runs, which is why the tests idle after each switch.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, screen).commit()
    }
}

class HelpFragment : Fragment(R.layout.fragment_help)

class AboutFragment : Fragment(R.layout.fragment_about) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The version text comes from the build configuration, not from a string resource.
        view.findViewById<TextView>(R.id.tv_version).text = "Version ${BuildConfig.VERSION_NAME}"
    }
}
