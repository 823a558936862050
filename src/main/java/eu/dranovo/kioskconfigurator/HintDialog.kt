/*
 * Shows a title-less, full-screen hint that can be closed only with its button, which records in a
 * private preferences file that the hint was seen.
 */
package eu.dranovo.kioskconfigurator

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button

class HintDialog : DialogFragment() {

    private val TAG: String = "HintDialog"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        val view = activity?.layoutInflater?.inflate(R.layout.dialog_hint, null)
        if (view == null) throw NullPointerException()

        init(view, dialog)

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Back presses and outside touches no longer close it, so the button is the only way out.
        isCancelable = false

        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        return dialog
    }

    private fun init(view: View, dialog: Dialog) {

        view.findViewById<Button>(R.id.butUnderstand).setOnClickListener{
            // The editor applies clear before the put whatever the call order, so the file ends up
            // holding only KEY_HINT_SHOWN set to true. Commit writes it synchronously before the
            // dialog closes.
            context?.getSharedPreferences(PREFS_HINT, Context.MODE_PRIVATE)
                    ?.edit()
                    ?.clear()
                    ?.putBoolean(KEY_HINT_SHOWN, true)
                    ?.commit()
            dismiss()
        }
    }

    fun show(fragmentManager: FragmentManager) {
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag(this::class.java.name)
        if (prev != null) {
            ft.remove(prev)
        }
        ft.add(this, this::class.java.name)
        ft.commit()
    }

    companion object {
        const val PREFS_HINT = "hint_prefs"
        const val KEY_HINT_SHOWN = "key.HINT_SHOWN"
    }
}
