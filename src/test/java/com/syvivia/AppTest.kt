package com.syvivia

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity as a user does and reads what its screens and dialogs show. */
abstract class AppTest {
    lateinit var activity: MainActivity

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    fun view(id: Int): View = screen()!!.requireView().findViewById(id)

    fun text(id: Int): String = (view(id) as TextView).text.toString()

    fun click(id: Int) {
        view(id).performClick()
        idle()
    }

    /** The message of the dialog shown last, or null when none is showing. */
    fun dialogMessage(): String? {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        if (!dialog.isShowing) return null
        return dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }
}
