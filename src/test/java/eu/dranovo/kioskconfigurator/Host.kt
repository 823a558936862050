/*
 * Shared test helpers that act as Android and the USB cable under Robolectric. Test devices are
 * numbered by usbDeviceCount, so each has its own path, name and serial. playing sets the system
 * properties the device reads, for the duration of one block only. waitFor is the one waiting
 * loop: it idles the main looper, checks the condition and sleeps 10 ms, failing after 10 s.
 * Broadcasts collects the service's broadcasts on the main thread for tests to await in order.
 */
package eu.dranovo.kioskconfigurator

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What Android and the USB cable do around the app under Robolectric: creating AdbService,
 * plugging a device in, and running the main looper while the service's AsyncTasks work.
 * The device itself is played by the native stand-in (stubs/adb_standin.c).
 */
object Host {
    /**
     * Read again on every use, so each test gets its own application and USB manager.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val usbManager: UsbManager get() = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private var usbDeviceCount = 0

    /** Creates the service as Android does for its first start, and waits for its adb server. */
    fun createService(): AdbService {
        val service = Robolectric.buildService(AdbService::class.java).create().get()
        waitFor("adb server") { AdbService.isServerRunning() }
        return service
    }

    /** Unplugs every device and stops the stand-in's server, so the next test starts clean. */
    fun unplugAll() = AdbService.adbStop()

    fun usbDevice(): UsbDevice {
        val number = ++usbDeviceCount
        // Example: the third device made gets the path "/dev/bus/usb/001/003" and both the name
        // and the serial "usb3".
        return UsbDevice.Builder("/dev/bus/usb/001/%03d".format(number), 0x18d1, 0x4ee7, 0, 0, 0, "Standin", "Tablet", "1.0",
                arrayOf(), "usb$number", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "usb$number"
        })
    }

    fun attachedIntent(device: UsbDevice) =
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)

    /** The user's answer in the USB permission dialog, broadcast as Android does. */
    fun answerPermission(device: UsbDevice, granted: Boolean) {
        // Sent as a broadcast with the device and the answer. The main looper is then idled so
        // that receivers have run before this returns.
        app.sendBroadcast(Intent("eu.dranovo.kioskconfigurator.action.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sets what the stand-in reads for the next device that registers while block runs. */
    fun <T> playing(serial: String, state: String = "device", owner: String? = null, sdk: Int = 28, block: () -> T): T {
        // Example: playing("R1", sdk = 27) sets the serial R1, the state "device" and the API
        // level 27, and sets no owner.
        val props = mapOf("adb.standin.serial" to serial, "adb.standin.state" to state,
                "adb.standin.owner" to owner, "adb.standin.sdk" to sdk.toString())
        props.forEach { (key, value) -> if (value != null) System.setProperty(key, value) }
        try {
            return block()
        } finally {
            // All four keys are cleared even if block throws, an unset owner included, so nothing
            // carries over to the next device.
            props.keys.forEach { System.clearProperty(it) }
        }
    }

    /** A device whose USB permission was granted before, attached while the service runs. */
    fun plugIn(service: AdbService, serial: String, state: String = "device", owner: String? = null, sdk: Int = 28) {
        val device = usbDevice()
        // Passing true grants permission up front, so attaching alone makes the service register
        // the device, unlike the denied test, which passes false.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        playing(serial, state, owner, sdk) { service.onStartCommand(attachedIntent(device), 0, 1) }
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Collects the service's broadcasts as a receiver on the main thread gets them. */
    class Broadcasts : BroadcastReceiver() {
        /**
         * Touched only on the main thread, by onReceive while waitFor idles the looper and by
         * await.
         */
        private val intents = mutableListOf<Intent>()

        init {
            val filter = IntentFilter()
            MainActivity.SERVICE_BROADCASTS.forEach { filter.addAction(it) }
            app.registerReceiver(this, filter)
        }

        override fun onReceive(context: Context?, intent: Intent) {
            intents.add(intent)
        }

        /** Waits for the next broadcast with this action and forgets it and all before it. */
        fun await(action: String): Intent {
            // Example: with [A, B, A] received, await(A) returns the first A and leaves [B, A], so
            // a later await(A) needs that second one.
            waitFor(action) { intents.any { it.action == action } }
            val index = intents.indexOfFirst { it.action == action }
            val intent = intents[index]
            intents.subList(0, index + 1).clear()
            return intent
        }
    }
}
