/*
 * Displays a given text in a full-screen, title-less dialog with an OK button and a button that
 * copies the text to the clipboard. create sets the text on a new instance. onSaveInstanceState
 * keeps it in the bundle under "text", and onCreateDialog restores it before init copies it into
 * the view.
 */
package eu.dranovo.kioskconfigurator

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

class TextDialog : DialogFragment() {

    /**
     * Empty by default; a fragment rebuilt by the system has only this value until the saved
     * bundle is read.
     */
    private var text : String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        val view = activity?.layoutInflater?.inflate(R.layout.dialog_text, null)
        if (savedInstanceState != null) {
            // Has to run before init, which copies text into the text view only once.
            text = savedInstanceState.getString("text", text)
        }
        if (view == null) throw NullPointerException()

        init(view)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("text", text)
    }

    private fun init(view: View) {

        val tvText : TextView? = view.findViewById(R.id.tvText)
        if(tvText != null)
            tvText.text = text

        view.findViewById<Button>(R.id.butOk).setOnClickListener { dismiss() }

        view.findViewById<ImageButton>(R.id.butCopyToClipboard).setOnClickListener{
            // A null clipboard makes the copy do nothing; "result_txt" is only the clip's label.
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val clip = ClipData.newPlainText("result_txt", text)
            clipboard?.primaryClip = clip
        }
    }

    /**
     * Removes any dialog held under this class-name tag and adds this one in the same transaction,
     * so repeated calls leave one attached.
     */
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
        fun create(text: String) : TextDialog {
            val dialog = TextDialog()
            dialog.text = text
            return dialog
        }
    }
}
