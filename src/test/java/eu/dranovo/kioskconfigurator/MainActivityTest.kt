/*
 * Tests MainActivity with a live AdbService and the device played by Host. mainWithService marks
 * the hint as seen, builds the screen, creates the service and hands it the start the screen
 * queued. Robolectric only records started services, so deliverStarts must run after every click
 * that starts one. The tests then wait on the status text, or look up dialogs by their class-name
 * tag, to see the results.
 */
package eu.dranovo.kioskconfigurator

import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() = Host.unplugAll()

    private fun status(activity: MainActivity) = activity.findViewById<TextView>(R.id.tvStatus).text.toString()

    /** Android's part: creates the service and lists it as running. */
    private fun serviceRunning(): AdbService {
        val info = ActivityManager.RunningServiceInfo()
        info.service = ComponentName(Host.app, AdbService::class.java)
        shadowOf(Host.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(info))
        return Host.createService()
    }

    /** The main screen after the hint was seen once, with the service that it started. */
    private fun mainWithService(): Pair<MainActivity, AdbService> {
        // commit writes the flag before the activity is built, so no hint covers the screen.
        Host.app.getSharedPreferences(HintDialog.PREFS_HINT, Context.MODE_PRIVATE).edit()
                .putBoolean(HintDialog.KEY_HINT_SHOWN, true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = serviceRunning()
        deliverStarts(service)
        return Pair(activity, service)
    }

    private fun deliverStarts(service: AdbService) {
        // Replays each recorded start to the single service until none are left. Each one must
        // target AdbService.
        while (true) {
            val intent = shadowOf(Host.app).nextStartedService ?: return
            assertEquals(AdbService::class.java.name, intent.component!!.className)
            service.onStartCommand(intent, 0, 1)
        }
    }

    @Test
    fun hintShowsOnTheFirstStartOnlyAndTheServiceStarts() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first start queues the service start that onCreate sends.
        assertEquals(AdbService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)
        val hint = first.supportFragmentManager.findFragmentByTag(HintDialog::class.java.name) as HintDialog
        hint.dialog!!.findViewById<Button>(R.id.butUnderstand).performClick()
        // Idling lets the fragment removal from the dismissal run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(first.supportFragmentManager.findFragmentByTag(HintDialog::class.java.name))

        // The dismissal on the first screen is what keeps the hint off the second one.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(second.supportFragmentManager.findFragmentByTag(HintDialog::class.java.name))
    }

    @Test
    fun attachedUsbDeviceEndsWithItsInfoOnScreen() {
        val (activity, service) = mainWithService()
        val device = Host.usbDevice()
        // The permission is not granted yet, so the attach alone cannot register the device.
        shadowOf(Host.usbManager).addOrUpdateUsbDevice(device, false)
        Host.app.sendBroadcast(Host.attachedIntent(device))
        shadowOf(Looper.getMainLooper()).idle()
        // The attach broadcast comes back as a start of the service with the same action, which
        // the test hands on by hand.
        val forwarded = shadowOf(Host.app).nextStartedService
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, forwarded.action)
        service.onStartCommand(forwarded, 0, 1)
        // Before the user has answered, no device is listed.
        assertTrue(AdbClient().deviceList.isEmpty())
        // The user allows the USB device in the permission dialog.
        Host.playing("R1", sdk = 27) { Host.answerPermission(device, true) }

        Host.waitFor("device info") { status(activity).startsWith("Device: R1") }
        // API 27 shows as "Oreo (8.1.0)". The info carries no owner and no kiosk app, so those
        // lines read "none" and "no".
        assertEquals("Device: R1\nAndroid: Oreo (8.1.0)\nKiosk app installed: no\nDevice owner: none", status(activity))
    }

    @Test
    fun enableShowsTheAnswerOfDpmAndTheNewOwner() {
        val (activity, service) = mainWithService()
        Host.plugIn(service, "R2")
        Host.waitFor("device info") { status(activity).startsWith("Device: R2") }

        activity.findViewById<EditText>(R.id.etUrl).setText("https://kiosk.example/start")
        activity.findViewById<CheckBox>(R.id.cbAllowRefresh).isChecked = true
        activity.findViewById<CheckBox>(R.id.cbRefreshStartUrl).isChecked = true
        activity.findViewById<Button>(R.id.butEnable).performClick()
        // The click only queued the enable start with the URL and both flags; this passes it to
        // the service.
        deliverStarts(service)

        // The status is rebuilt from the info sent after enable, with the serial still from the
        // connection.
        Host.waitFor("new owner") { status(activity).contains("Device owner: eu.dranovo.kioskbrowser.DevAdminReceiver") }
        assertTrue(status(activity).startsWith("Device: R2\n") && status(activity).contains("Kiosk app installed: yes"))
        val dialog = activity.supportFragmentManager.findFragmentByTag(TextDialog::class.java.name) as TextDialog
        assertTrue(dialog.dialog!!.findViewById<TextView>(R.id.tvText).text
                .startsWith("Success: Device owner set to package eu.dranovo.kioskbrowser"))
    }

    @Test
    fun textDialogCopiesItsTextAndOkCloses() {
        val activity = mainWithService().first
        TextDialog.create("dpm answer").show(activity.supportFragmentManager)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag(TextDialog::class.java.name) as TextDialog

        dialog.dialog!!.findViewById<ImageButton>(R.id.butCopyToClipboard).performClick()
        val clipboard = Host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button puts the dialog's exact text on the clipboard as the first item.
        assertEquals("dpm answer", clipboard.primaryClip!!.getItemAt(0).text)

        dialog.dialog!!.findViewById<Button>(R.id.butOk).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(TextDialog::class.java.name))
    }

    @Test
    fun leavingTheAppStopsTheServiceButRotatingDoesNot() {
        mainWithService()
        val rotated: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A configuration change recreates the activity without finishing it, so onDestroy does
        // not stop the service.
        rotated.configurationChange()
        assertNull(shadowOf(Host.app).nextStoppedService)

        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        // finish before destroy makes isFinishing true, so this onDestroy asks for the service to
        // stop.
        left.get().finish()
        left.pause().stop().destroy()

        val stopped = shadowOf(Host.app).nextStoppedService
        assertNotNull(stopped)
        assertEquals(AdbService::class.java.name, stopped.component!!.className)
    }
}
