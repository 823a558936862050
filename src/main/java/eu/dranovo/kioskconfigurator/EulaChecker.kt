/*
 * Shows a full-screen license dialog whose text comes from a bundled asset file, and reports the
 * user's choice to the hosting activity. onAttach captures the host as the listener.
 * onCreateDialog binds the views, and onCreateView then fills the text from messageText. Agree,
 * disagree and cancel each end in a listener call. LICENSE_FILE_NAME doubles as the value the
 * caller stores to remember which license was accepted.
 */
package eu.dranovo.kioskconfigurator

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.io.BufferedReader
import java.io.InputStreamReader

class EulaChecker : DialogFragment() {
    private var tvEula: TextView? = null
    private var agreeBut: Button? = null
    private var disagreeBut: Button? = null
    private var listener: OnEulaCheckedListener? = null
    /**
     * Starts true so the first show call goes through; show sets it false and nothing here sets it
     * back, so each instance adds itself at most once.
     */
    private var dismissed = true

    /**
     * Joins the asset's lines, each followed by a newline, so a file with lines "a" and "b" yields
     * "a", newline, "b", newline. If opening or reading throws, the error is printed and whatever
     * was read so far is returned, possibly an empty string.
     */
    internal val messageText: String
        get() {
            val sb = StringBuilder()
            try {
                // Read the file from the assets folder.
                // You can manage it in any other appropriate way
                val eulaStream = context!!.assets.open(LICENSE_FILE_NAME)
                val reader = BufferedReader(InputStreamReader(eulaStream))
                var line: String? = ""

                while (line != null) {
                    line = reader.readLine()
                    if (line == null) break
                    sb.append(line).append("\n")
                }
                reader.close()
                eulaStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return sb.toString()
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!)
        val dialogView = activity!!.layoutInflater.inflate(R.layout.eula, null)

        tvEula = dialogView.findViewById(R.id.tv_eula)
        agreeBut = dialogView.findViewById(R.id.but_agree)
        disagreeBut = dialogView.findViewById(R.id.but_disagree)

        // Without a listener both buttons only dismiss the dialog.
        agreeBut!!.setOnClickListener {
            listener?.onAccept()
            dismiss()
        }
        disagreeBut!!.setOnClickListener {
            listener?.onDecline()
            dismiss()
        }
        dialog.setContentView(dialogView)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The null check skips filling the text when onCreateDialog has not bound the views yet.
        if (tvEula != null) tvEula!!.text = messageText
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun show(fragmentManager: FragmentManager) {
        if (!dismissed)
            return

        dismissed = false
        val ft = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag(this::class.java.name)
        if (prev != null) {
            ft.remove(prev)
        }
        ft.add(this, this::class.java.name)
        ft.commit()
    }

    /**
     * A back press or an outside touch is reported as a decline.
     */
    override fun onCancel(dialog: DialogInterface?) {
        listener?.onDecline()
        super.onCancel(dialog)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface leaves listener null, so choices go
            // unreported.
            listener = context as OnEulaCheckedListener
        } catch (e: ClassCastException) {
            Log.e(TAG, "Activity did not implement CancelListener")
        }
    }

    interface OnEulaCheckedListener {
        fun onAccept()
        fun onDecline()
    }

    companion object {

        var TAG = "EulaChecker"
            private set
        private val EULA_ACCEPTED_KEY = "EulaAccepted"
        private val EULA_LAST_APP_VERSION = "EulaLastAppVersion"
        private val DEFAULT_TITLE = "License Agreement"
        private val AGREE_TEXT = "Agree"
        private val DISAGREE_TEXT = "Disagree"
        var LICENSE_FILE_NAME = "eula_1.0.txt"
            private set

        fun create() = EulaChecker()
    }
}
