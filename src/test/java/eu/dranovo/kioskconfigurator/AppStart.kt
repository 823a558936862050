/*
 * Runs the whole app as a single Robolectric test, doing by hand what Android would do around it.
 * settle idles the main looper, opens any activity the current one asked for, and hands
 * started-service intents to one AdbService that it creates on first need. roots and views collect
 * what is visible, and a showing dialog hides the activity window behind it. press, type and plug
 * act only through those views, and show prints them after each step.
 */
package eu.dranovo.kioskconfigurator

import android.app.Activity
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, not a test (the test run leaves it out): it launches SplashActivity under
 * Robolectric as the launcher does and prints what the screen shows. -Dpress="A,B,..." then acts
 * step by step, printing the screen after each: a label presses that button or check box, "Label=text"
 * types into the field with that hint, and "plug" attaches a device on USB and allows it. The device
 * is played by the adb stand-in (stubs/adb_standin.c), set with its adb.standin.* properties.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * The current screen; it is replaced whenever that screen starts another activity.
     */
    private var activity: Activity? = null
    /**
     * Created by the first service start that settle sees, then reused for every later one.
     */
    private var service: AdbService? = null

    @After
    fun tearDown() = Host.unplugAll()

    @Test
    fun start() {
        activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        settle()
        show("start")
        // Example: " plug, Hint=a=b ,," gives the steps "plug" and "Hint=a=b". Blank entries are
        // dropped, and an unset property gives no steps. The text is cut at the first "=", so
        // "Hint=a=b" types "a=b".
        for (step in System.getProperty("press", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                step == "plug" -> plug()
                step.contains('=') -> type(step.substringBefore('='), step.substringAfter('='))
                else -> press(step)
            }
            settle()
            show(step)
        }
    }

    /** Does what Android would: opens the activities and starts the service that the app asks for. */
    private fun settle() {
        // 40 rounds with 50 ms sleeps give the service's background work about two seconds to post
        // its results back.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = activity?.let { shadowOf(it).nextStartedActivity }
            if (next != null)
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            while (true) {
                val intent = shadowOf(Host.app).nextStartedService ?: break
                val running = service ?: Host.createService().also { service = it }
                // A start without an action, like the one MainActivity.onCreate sends, only
                // creates the service; onStartCommand is not called for it.
                if (intent.action != null) running.onStartCommand(intent, 0, 1)
            }
            Thread.sleep(50)
        }
    }

    /**
     * Adds the device without permission and broadcasts the attach. settle then passes it to the
     * service, and only after that is the permission granted, as a user would in the dialog.
     */
    private fun plug() {
        val device = Host.usbDevice()
        shadowOf(Host.usbManager).addOrUpdateUsbDevice(device, false)
        Host.app.sendBroadcast(Host.attachedIntent(device))
        settle()
        Host.answerPermission(device, true)
    }

    private fun roots(): List<View> {
        val current = activity ?: return emptyList()
        // Only showing DialogFragment dialogs count. If any are open, steps act on them alone and
        // never on the activity beneath.
        val dialogs = (current as? AppCompatActivity)?.supportFragmentManager?.fragments.orEmpty()
                .mapNotNull { (it as? DialogFragment)?.dialog }.filter { it.isShowing }.map { it.window!!.decorView }
        return if (dialogs.isEmpty()) listOf(current.window.decorView) else dialogs
    }

    /**
     * Whole invisible subtrees are skipped, and only leaf views are returned, so a ViewGroup
     * itself never matches.
     */
    private fun views(view: View): List<View> =
            if (view.visibility != View.VISIBLE) emptyList()
            else if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
            else listOf(view)

    private fun press(label: String) {
        // The match ignores case and takes the first hit in tree order, on button text or on an
        // image button's content description.
        val view = roots().flatMap { views(it) }.firstOrNull {
            (it is Button && it.text.toString().equals(label, true)) ||
                    (it is ImageButton && it.contentDescription?.toString().equals(label, true))
        } ?: throw IllegalArgumentException("no button \"$label\" on the screen")
        view.performClick()
    }

    private fun type(hint: String, text: String) {
        val field = roots().flatMap { views(it) }.firstOrNull { it is EditText && it.hint?.toString().equals(hint, true) }
                ?: throw IllegalArgumentException("no field \"$hint\" on the screen")
        (field as EditText).setText(text)
    }

    private fun show(step: String) {
        val current = activity
        // A finished activity is printed as the app having closed, and nothing further is listed.
        println("=== after \"$step\": " + (if (current == null || current.isFinishing) "the app closed" else current.javaClass.simpleName))
        if (current == null || current.isFinishing) return
        for (view in roots().flatMap { views(it) }) {
            // CheckBox is tested before Button and EditText before TextView because each of these
            // is a subclass of the later type and would otherwise match it first.
            val line = when (view) {
                is CheckBox -> (if (view.isChecked) "[x] " else "[ ] ") + view.text
                is EditText -> "[" + view.hint + ": " + view.text + "]"
                is Button -> "[" + view.text + "]"
                is ImageButton -> "[" + view.contentDescription + "]"
                is TextView -> view.text.toString()
                else -> ""
            }
            if (line.isNotBlank()) println(line)
        }
    }
}
