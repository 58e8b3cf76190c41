package com.syvivia

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.syvivia.stub.ControllerStandIn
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

    val standIn: ControllerStandIn get() = ControllerStandIn.current

    /** Holds the phone near the controller stand-in. */
    fun tap() = ControllerStandIn.tap(activity)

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

    fun clickDialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }
}
