/*
 * Drives AdbService directly under Robolectric, with Host playing the USB side and the device.
 * Each test plugs a device in or calls onStartCommand, then waits for the broadcasts it expects
 * through Host.Broadcasts. Each await consumes the matched broadcast and every one before it, so
 * the awaits have to follow the order in which the service sends them. setUp makes a fresh service
 * and waits for its adb server; tearDown unplugs every device, so no test sees another test's
 * devices.
 */
package eu.dranovo.kioskconfigurator

import android.content.Intent
import eu.dranovo.kioskconfigurator.AdbService.AndroidDeviceInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdbServiceTest {
    private lateinit var service: AdbService
    private lateinit var broadcasts: Host.Broadcasts

    @Before
    fun setUp() {
        service = Host.createService()
        broadcasts = Host.Broadcasts()
    }

    @After
    fun tearDown() = Host.unplugAll()

    private fun info(intent: Intent) = intent.getParcelableExtra<AndroidDeviceInfo>(AdbService.KEY_DEV_INFO)

    /**
     * Always puts all three settings extras, the URL even when it is null. Actions that take no
     * settings therefore still get the extras, with both flags false by default.
     */
    private fun start(action: String, url: String? = null, allowRefresh: Boolean = false, refreshStartUrl: Boolean = false) {
        service.onStartCommand(Intent(action).putExtra(AdbService.KEY_URL, url)
                .putExtra(AdbService.KEY_ALLOW_REFRESH, allowRefresh)
                .putExtra(AdbService.KEY_REFRESH_STARTUP_URL, refreshStartUrl), 0, 1)
    }

    @Test
    fun connectedDeviceEndsInItsInfo() {
        Host.plugIn(service, "K1", sdk = 27)

        // The expected info is serial, owner, kiosk app installed and API level, in the order
        // MainActivity.describe reads them.
        assertEquals(AndroidDeviceInfo("K1", null, false, 27), info(broadcasts.await(AdbService.ACTION_ADB_DEVICE_CONNECTED)))
        assertEquals("Adb device connected K1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedUsbPermissionRegistersNoDevice() {
        val device = Host.usbDevice()
        // The device is added without permission and then denied, so the service never gets to
        // open it.
        shadowOf(Host.usbManager).addOrUpdateUsbDevice(device, false)
        service.onStartCommand(Host.attachedIntent(device), 0, 1)
        Host.answerPermission(device, false)

        assertTrue(AdbClient().deviceList.isEmpty())
    }

    @Test
    fun missingUnauthorizedSurplusAndForeignOwnedDevicesEndInTheirBroadcasts() {
        // With nothing plugged in, a refresh ends in NO_DEVICE_CONNECTED.
        start(AdbService.ACTION_LIST_DEVICES)
        broadcasts.await(AdbService.ACTION_NO_DEVICE_CONNECTED)

        Host.plugIn(service, "U1", state = "unauthorized")
        start(AdbService.ACTION_LIST_DEVICES)
        // An unauthorized device is reported first and then followed by NO_DEVICE_CONNECTED, which
        // is the pair MainActivity keeps its notice across.
        broadcasts.await(AdbService.ACTION_DEVICE_UNAUTHORIZED)
        broadcasts.await(AdbService.ACTION_NO_DEVICE_CONNECTED)

        // U1 is still attached, so K2 makes two devices. That is reported as more than one, again
        // followed by no device.
        Host.plugIn(service, "K2")
        broadcasts.await(AdbService.ACTION_MORE_THAN_ONE_DEVICE_CONNECTED)
        broadcasts.await(AdbService.ACTION_NO_DEVICE_CONNECTED)

        Host.unplugAll()
        // A fresh service after unplugging means K3 is the only device.
        service = Host.createService()
        Host.plugIn(service, "K3", owner = "com.other.mdm/com.other.mdm.AdminReceiver")
        val other = broadcasts.await(AdbService.ACTION_OTHER_DEVICE_OWNER_SET)
        // The owner is played as package/receiver, and both the broadcast and the info carry only
        // the part after the slash.
        assertEquals("com.other.mdm.AdminReceiver", other.getStringExtra(AdbService.KEY_OTHER_OWNER))
        assertEquals(AndroidDeviceInfo("K3", "com.other.mdm.AdminReceiver", false, 28),
                info(broadcasts.await(AdbService.ACTION_ADB_DEVICE_CONNECTED)))
    }

    @Test
    fun enableThenChangeSettingsThenDisable() {
        Host.plugIn(service, "K4")
        broadcasts.await(AdbService.ACTION_ADB_DEVICE_CONNECTED)
        // The full owner name the info should report once the owner app is set.
        val owner = AdbService.OWNER_APP_PACKAGE + AdbService.OWNER_RECEIVER
        // The log is cleared so that the search below can only match lines from this command.
        ShadowLog.clear()

        // The URL holds "&", an apostrophe and a blank, each of which a shell would split or cut;
        // the log check below proves it arrived whole.
        start(AdbService.ACTION_ENABLE_DEV_OWNER, "https://kiosk.example/?a=1&b=it's on", true, true)
        assertTrue(broadcasts.await(AdbService.ACTION_ENABLE_DEV_OWNER_RESULT).getStringExtra(AdbService.KEY_RESULT)!!
                .startsWith("Success: Device owner set to package eu.dranovo.kioskbrowser"))
        // After enable, the reported info has no serial, names the owner and shows the kiosk app
        // installed.
        assertEquals(AndroidDeviceInfo(null, owner, true, 28), info(broadcasts.await(AdbService.ACTION_ADB_DEVICE_CONNECTED)))
        // The quoted URL reaches the owner app as one word, quote and blank included.
        assertTrue(ShadowLog.getLogsForTag(AdbService.TAG).any {
            it.msg.contains("key.URL=https://kiosk.example/?a=1&b=it's on, key.ALLOW_REFRESH=true, key.REFRESH_STARTUP_URL=true")
        })

        ShadowLog.clear()
        // Change settings keeps the owner and sends only the new extras, which the log line shows
        // for the owner package.
        start(AdbService.ACTION_CHANGE_SETTINGS, "http://intranet/", false, true)
        assertEquals(AndroidDeviceInfo(null, owner, true, 28), info(broadcasts.await(AdbService.ACTION_ADB_DEVICE_CONNECTED)))
        assertTrue(ShadowLog.getLogsForTag(AdbService.TAG).any {
            it.msg.contains("pkg=eu.dranovo.kioskbrowser (has extras: key.URL=http://intranet/, key.ALLOW_REFRESH=false, key.REFRESH_STARTUP_URL=true)")
        })

        start(AdbService.ACTION_DISABLE_DEV_OWNER)
        // The first uninstall removed the app, so the reported second try finds nothing to remove.
        assertEquals("Failure [DELETE_FAILED_INTERNAL_ERROR]\n",
                broadcasts.await(AdbService.ACTION_DISABLE_DEV_OWNER_RESULT).getStringExtra(AdbService.KEY_RESULT))
        // After disable, the owner is gone and the app is reported as not installed.
        assertEquals(AndroidDeviceInfo(null, null, false, 28), info(broadcasts.await(AdbService.ACTION_ADB_DEVICE_CONNECTED)))
    }

    @Test
    fun unpluggingReportsTheSerial() {
        Host.plugIn(service, "K6")
        broadcasts.await(AdbService.ACTION_ADB_DEVICE_CONNECTED)

        Host.unplugAll()

        assertEquals("K6", broadcasts.await(AdbService.ACTION_ADB_DEVICE_DISCONNECTED).getStringExtra(AdbService.KEY_SERIAL))
    }

    @Test
    fun deviceListAndTargeting() {
        // A device that reports "(no serial number)" is listed with the serial "-", as the
        // toString check below shows.
        Host.plugIn(service, "(no serial number)", sdk = 26)
        val client = AdbClient()

        // The listing's header line is no device: one device plugged in, one listed.
        val device = client.deviceList.single()
        assertEquals("serial=-|devpath=device|product=standin|model=Standin_Device|device=standin", device.toString())
        // "-" is no usable serial: the command goes without "-s" to the only device.
        assertEquals(26, service.getApiVersion(client, device))
        // A serial no device has gives adb's error text, and getApiVersion turns that into -1.
        val unknown = AndroidDevice()
        unknown.serial = "GONE"
        assertEquals("error: device 'GONE' not found\n", client.execAdbCommand(unknown, "shell", "getprop ro.build.version.sdk"))
        assertEquals(-1, service.getApiVersion(client, unknown))
        // Closes the client made for this test only.
        client.destroyAdbClient()
    }
}
