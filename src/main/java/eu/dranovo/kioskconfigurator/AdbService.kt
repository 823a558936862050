/*
 * A background service that runs an embedded native adb server and uses it to inspect and
 * configure a second Android device attached over USB. A USB attach intent leads to a permission
 * request, and then the device's file descriptor is checked and registered with the native side. A
 * native connect callback starts getDeviceInfoAsync, which runs adb commands on an AsyncTask and
 * broadcasts what it finds. Start actions in onStartCommand install or remove a device-owner app,
 * or push settings to it; each opens its own AdbClient, destroys it when done, and then refreshes
 * the device info. All results reach other components only as broadcasts, using the action and key
 * constants in the companion.
 */
package eu.dranovo.kioskconfigurator

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.AsyncTask
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream

import kotlin.system.exitProcess

/**
 * Holds one piece of shared state, usbManager. Every other member either reacts to intents or
 * native callbacks, or wraps a single adb task.
 */
class AdbService : Service() {

    /**
     * Snapshot of the attached device that is sent in the ACTION_ADB_DEVICE_CONNECTED broadcast.
     * serial is null when the info was requested without a serial, devOwnerPkg is null when no
     * owner was found, and apiVersion is -1 when it could not be read.
     */
    data class AndroidDeviceInfo(val serial: String?, val devOwnerPkg: String?, val browserIsInstalled: Boolean, val apiVersion: Int) : Parcelable {
        /**
         * Reads the fields in exactly the order writeToParcel writes them; a byte of 1 becomes
         * true and 0 becomes false.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readInt()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(serial)
            parcel.writeString(devOwnerPkg)
            parcel.writeByte(if (browserIsInstalled) 1 else 0)
            parcel.writeInt(apiVersion)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Parcelable requires a creator named CREATOR, so that getParcelableExtra on the receiving
         * side can rebuild the object.
         */
        companion object CREATOR : Parcelable.Creator<AndroidDeviceInfo> {
            override fun createFromParcel(parcel: Parcel): AndroidDeviceInfo {
                return AndroidDeviceInfo(parcel)
            }

            override fun newArray(size: Int): Array<AndroidDeviceInfo?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Null until onCreate has run; handleDeviceAttached dereferences it with !!.
     */
    var usbManager: UsbManager? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The permission receiver is registered here, before any attach intent can call
     * requestUsbPermission, so the permission reply always has a listener.
     */
    override fun onCreate() {
        super.onCreate()

        initAdb()
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager?
        registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION))

        System.setProperty("my.test.prop", "test_prop val1")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onCreate. exitProcess then ends the whole
        // process, together with the native server state set up by the companion's init block.
        unregisterReceiver(receiver)
        exitProcess(0)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null or unrecognised action does nothing apart from the default return value.
        when (intent?.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> handleDeviceAttached(intent)
            ACTION_ENABLE_DEV_OWNER -> enableDevOwner(intent)
            ACTION_DISABLE_DEV_OWNER -> disableDevOwner()
            // A null serial makes getDevice return null, so the API level is then queried without
            // naming a target device.
            ACTION_LIST_DEVICES -> getDeviceInfoAsync(null)
            ACTION_CHANGE_SETTINGS -> changeSettings(intent)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Receives the broadcast sent through the PendingIntent that requestUsbPermission creates.
     */
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                ACTION_USB_PERMISSION -> handleUsbPermission(intent)
            }
        }
    }

    /**
     * The listeners are set before the server starts, so connect and disconnect events raised once
     * it is running reach them. adbStart runs off the main thread.
     */
    private fun initAdb() {
        setOnConnectedListener(deviceConnectedListener)
        setOnDisconnectedListener(deviceDisconnectedListener)
        StartServerAsync().execute()
    }

    private fun handleUsbPermission(intent: Intent?) {
        val device: UsbDevice? = intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE)

        // A missing intent counts as a refusal.
        if (intent != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            Log.d(TAG, "Usb permission granted")
            device?.let {
                connectAdbUsbDevice(it)
            }
        }
        else {
            Log.e(TAG, "permission denied for device " + device!!)
        }
    }

    /**
     * Connects directly when permission is already held; otherwise the connection happens later,
     * in handleUsbPermission.
     */
    private fun handleDeviceAttached(intent: Intent?) {
        val device: UsbDevice? = intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE)

        if (!usbManager!!.hasPermission(device))
            requestUsbPermission(device!!)
        else
            connectAdbUsbDevice(device!!)
    }


    private fun requestUsbPermission(device: UsbDevice) {
        // UsbManager sends this broadcast back with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, and
        // receiver routes it to handleUsbPermission.
        val permissionIntent = PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB_PERMISSION), 0)
        usbManager?.requestPermission(device, permissionIntent)

        Log.d(TAG, "requesting permissions")
    }

    private fun connectAdbUsbDevice(device: UsbDevice) {
        // Returns null when the device cannot be opened, and in that case nothing further happens.
        val connection = usbManager?.openDevice(device)
        Toast.makeText(this, "connecting:" + device.deviceName + "(class=" + device.deviceClass + ")", Toast.LENGTH_LONG).show()
        // Devices the native check does not accept as adb are closed again and never registered.
        connection?.let { connection ->
            if (isAdbDevice(connection.fileDescriptor))
            {
                // The connection is left open here, because the native side now works through its
                // file descriptor.
                registerAdbDevice(connection.fileDescriptor)
                Log.d(TAG, "registered adb device " + device.serialNumber)
            }
            else
                connection.close()
        }
    }

    /**
     * Called by the native side once a device is connected and authorized, with the device serial
     * as result.
     */
    private val deviceConnectedListener = object : AdbClient.AdbResultListener {
            override fun onAdbResult(result: String) {
                Log.d(TAG, "New device connected and authorized: $result")

                // The toast is posted to the main looper, because this callback is not guaranteed
                // to arrive on the main thread.
                Handler(mainLooper).post {
                    Toast.makeText(this@AdbService,
                        "Adb device connected $result", Toast.LENGTH_LONG).show()
                 }

                handleAdbDeviceConnected(result)
            }
    }

    private val deviceDisconnectedListener = object : AdbClient.AdbResultListener {
            override fun onAdbResult(result: String) {
                Log.d(TAG, "Device $result disconnected" )

                Handler(mainLooper).post {
                    // Receivers read the serial of the lost device from KEY_SERIAL.
                    val intent = Intent(ACTION_ADB_DEVICE_DISCONNECTED)
                    intent.putExtra(KEY_SERIAL, result)
                    sendBroadcast(intent)
                }
            }
    }

    private inner class StartServerAsync : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            // Skips the start when the native server already runs in this process, for example
            // when the service is created again. The cache directory path is what adbStart
            // receives.
            if (!isServerRunning()) {
                val path = cacheDir.absolutePath
                adbStart(path)
            } else {
                Log.d(TAG, "Somebody called startService(), when server was already started")
            }

            return null
        }
    }

    internal fun handleAdbDeviceConnected(serial: String?) {
        Log.d(TAG, "tst kiosk...getting dev info: $serial")
        getDeviceInfoAsync(serial)
    }

    /**
     * getDeviceInfo runs in the background, and onPostExecute broadcasts either
     * ACTION_ADB_DEVICE_CONNECTED with KEY_DEV_INFO or ACTION_NO_DEVICE_CONNECTED. A null result
     * also follows the too-many and unauthorized cases, so with two devices attached, receivers
     * get MORE_THAN_ONE_DEVICE_CONNECTED first and then NO_DEVICE_CONNECTED.
     */
    private fun getDeviceInfoAsync(serial: String?) {
        val task = object : AsyncTask<Void, Void, AndroidDeviceInfo?>() {
            override fun doInBackground(vararg params: Void?)
                = getDeviceInfo(serial)

            override fun onPostExecute(result: AndroidDeviceInfo?) {
                super.onPostExecute(result)

                val intent = Intent()
                if (result != null) {
                    intent.action = ACTION_ADB_DEVICE_CONNECTED
                    intent.putExtra(KEY_DEV_INFO, result)
                } else {
                    intent.action = ACTION_NO_DEVICE_CONNECTED
                }
                Log.d(TAG, "tst kiosk...sending dev info: $result")
                sendBroadcast(intent)

            }
        }

        task.execute()
    }

    /**
     * Checks run in a fixed order: device count, authorization, installed packages, device owner,
     * API level. Every early return destroys the AdbClient first.
     */
    private fun getDeviceInfo(serial: String?): AndroidDeviceInfo? {
        Log.d(TAG, "tst kiosk...AdbClient: ")
        val adbClient = AdbClient()
        Log.d(TAG, "tst kiosk...AdbClient created")

        // Used only for the API level query; all other commands pass null as the device.
        val adbDevice: AndroidDevice? = getDevice(serial)

        Log.d(TAG, "tst kiosk...getDevice: ")

        // check number of devices
        val connectedDevices = adbClient.deviceList
        Log.d(TAG, "tst kiosk...connectedDevices: " + connectedDevices.size)
        // Exactly one device must be listed, because every later command passes no device.
        if (connectedDevices.size == 0) {
            Log.d(TAG, "tst kiosk No devices listed after connection")
            adbClient.destroyAdbClient()
            return null
        }
        if (connectedDevices.size > 1) {
            notifyTooManyConnected()
            adbClient.destroyAdbClient()
            return null
        }

        // check authorization
        val deviceList = adbClient.execAdbCommand(null, "devices", "-l")
        deviceList?.let {
            // Any line of the "devices -l" output marked unauthorized aborts the whole check.
            if (deviceList.contains("unauthorized")) {
                notifyUnauthorized()
                adbClient.destroyAdbClient()
                return null
            }
        }

        // check if browser is installed
        val packagesList = adbClient.execAdbCommand(null, "shell", "pm", "list", "packages")
        // A plain substring match on the pm output; null output counts as not installed.
        val browserInstalled = packagesList?.contains(OWNER_APP_PACKAGE) ?: false

        val devOwnerPackage = getInstalledDevOwnerPkg(adbClient)

        // get api level
        val apiLevel = getApiVersion(adbClient, adbDevice)

        adbClient.destroyAdbClient()

        return AndroidDeviceInfo(serial, devOwnerPackage, browserInstalled, apiLevel).also {
            // The comparison is false only for a non-null owner that does not start with
            // OWNER_APP_PACKAGE. A null owner gives null == false, which is false, so no broadcast
            // is sent.
            if (devOwnerPackage?.startsWith(OWNER_APP_PACKAGE) == false) notifyOtherDevOwner(devOwnerPackage, it)
        }
    }

    /**
     * Returns null for a null serial; otherwise returns a new AndroidDevice carrying that serial.
     */
    fun getDevice(serial: String?): AndroidDevice? {
        var adbDevice: AndroidDevice? = null

        serial?.let {
            adbDevice = AndroidDevice()
            adbDevice!!.serial = it
        }
        return adbDevice
    }

    private fun notifyTooManyConnected() = sendBroadcast(Intent(ACTION_MORE_THAN_ONE_DEVICE_CONNECTED))
    private fun notifyUnauthorized() = sendBroadcast(Intent(ACTION_DEVICE_UNAUTHORIZED))
    /**
     * Receivers find the parsed owner string under KEY_OTHER_OWNER; info is not put into the
     * intent.
     */
    private fun notifyOtherDevOwner(adminLine: String?, info:AndroidDeviceInfo?) = sendBroadcast(Intent(ACTION_OTHER_DEVICE_OWNER_SET).putExtra(KEY_OTHER_OWNER, adminLine))

    /**
     * Looks only when the dumpsys output mentions "Device Owner", and returns the text of the
     * first "admin=" line between its first "/" and its first "}". For example,
     * "admin=ComponentInfo{a.b/a.b.R}" gives "a.b.R".
     */
    private fun getInstalledDevOwnerPkg(adbClient: AdbClient): String? {
        val deviceApps = adbClient.execAdbCommand(null, "shell", "dumpsys", "device_policy")
        deviceApps?.let {
            if (it.contains("Device Owner"))
                it.split("\n").forEach {
                    if (it.contains("admin=")) {
                        try {
                            // With no "/", indexOf returns -1 and the start becomes 0. A missing
                            // "}", or one placed before the start, makes substring throw, and the
                            // whole line is then returned.
                            val posStart = it.indexOf("/") + 1
                            val posEnd = it.indexOf("}")
                            return it.substring(posStart, posEnd)
                        } catch (e: Exception) {
                            return it
                        }
                    }
                }
        }
        return null
    }

    /**
     * Returns the trimmed output as an Int, or -1 when the output is null, blank or not a number.
     */
    fun getApiVersion(adbClient: AdbClient, device: AndroidDevice?): Int {
        val sdkVersionStr = adbClient.execAdbCommand(device, "shell", "getprop ro.build.version.sdk");
        sdkVersionStr?.let {
            if (it.trim().length > 0) {
                try {
                    return it.trim().toInt()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        return -1
    }

    /**
     * Copies the bundled APK to the cache, installs it with -r and -t, denies TOAST_WINDOW for
     * android, makes the app device owner, pushes the settings from the same intent and launches
     * its main activity. Each step runs whatever the previous output was; only the dpm output is
     * reported, under KEY_RESULT.
     */
    private fun enableDevOwner(intent: Intent?) {
        object : AsyncTask<Intent, Void, Void>() {
            override fun doInBackground(vararg params: Intent): Void? {
                Log.d(TAG, "tst kiosk Enabling device owner app")

                val outApk = File(cacheDir.absolutePath, DEV_OWNER_APK_NAME)
                generateClientApk(outApk)

                val adbClient = AdbClient()

                // install
                val result = adbClient.execAdbCommand(null, "install", "-r", "-t", outApk.absolutePath)
                Log.d(TAG, "tst kiosk installed device owner app - $result")

                // disable toast permission
                val disableToast = adbClient.execAdbCommand(null, "shell", "appops", "set", "android", "TOAST_WINDOW", "deny")
                Log.d(TAG, "was able to disable toasts? - " + disableToast)

                // set as device owner
                val resultDevice = adbClient.execAdbCommand(null, "shell", "dpm", "set-device-owner", "$OWNER_APP_PACKAGE/$OWNER_RECEIVER")
                Log.d(TAG, "tst kiosk Enabled device owner - $resultDevice")

                // set configuration
                changeSettings(adbClient, params[0])

                // start
                adbClient.execAdbCommand(null, "shell", "am", "start", "$OWNER_APP_PACKAGE/$MAIN_ACTIVITY")

                // notify success/unsuccessful
                val resultIntent = Intent(ACTION_ENABLE_DEV_OWNER_RESULT)
                resultIntent.putExtra(KEY_RESULT, resultDevice)
                sendBroadcast(resultIntent)

                adbClient.destroyAdbClient()

                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)

                // update device info
                getDeviceInfoAsync(null)
            }
        }.execute(intent)

    }

    /**
     * First broadcasts ACTION_DISABLE_DEV_OWNER to the owner app, then allows TOAST_WINDOW again.
     * After that it uninstalls twice, once through adb uninstall and once through pm uninstall;
     * only the second output is sent under KEY_RESULT.
     */
    private fun disableDevOwner() {
        Log.d(TAG, "tst kiosk..disableDevOwner")
        val task = object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {

                val adbClient = AdbClient()

                Log.d(TAG, "Trying to disable dev owner app")

                // ask the owner app to give up device owner
                val disableBrCmd = adbClient.execAdbCommand(null, "shell", "am", "broadcast", "-a", ACTION_DISABLE_DEV_OWNER, OWNER_APP_PACKAGE)
                Log.d(TAG, "tst kiosk..broadcasting removal: $disableBrCmd")

                // restore toast permission
                adbClient.execAdbCommand(null, "shell", "appops", "set", "android", "TOAST_WINDOW", "allow")

                val res = adbClient.execAdbCommand(null, "uninstall", OWNER_APP_PACKAGE)
                Log.d(TAG, "Disabling dev owner..first uninstall try=$res")

                // uninstall
                val result = adbClient.execAdbCommand(null, "shell","pm","uninstall", OWNER_APP_PACKAGE)
                Log.d(TAG, "Disabling dev owner..result=$result")

                val intent = Intent(ACTION_DISABLE_DEV_OWNER_RESULT)
                intent.putExtra(KEY_RESULT, result)
                sendBroadcast(intent)

                adbClient.destroyAdbClient()

                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)

                // update device info
                getDeviceInfoAsync(null)
            }
        }

        task.execute()

    }

    /**
     * FileOutputStream truncates any earlier copy, and use closes both streams even if copyTo
     * throws.
     */
    fun generateClientApk(outApk: File) {
        assets.open(DEV_OWNER_INPUT_APK).use { inputStream ->
            FileOutputStream(outApk).use { inputStream.copyTo(it) }
        }
    }

    /**
     * Runs the AdbClient-based overload below in the background with a client of its own, then
     * refreshes the device info.
     */
    private fun changeSettings(intent: Intent?) {
        Log.d(TAG, "tst kiosk: change starting ")
        object : AsyncTask<Intent, Void, Void>() {
            override fun doInBackground(vararg params: Intent): Void? {

                val adbClient = AdbClient()
                changeSettings(adbClient, params[0])
                adbClient.destroyAdbClient()

                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)

                // update device info
                getDeviceInfoAsync(null)
            }
        }.execute(intent)
    }

    private fun changeSettings(adbClient: AdbClient, intent: Intent) {
        // A missing URL is sent as a quoted empty string, so the device shell still receives an
        // argument after KEY_URL.
        val url = intent.getStringExtra(KEY_URL)?.let { quoteForShell(it) }
        val allowRefresh = if (intent.getBooleanExtra(KEY_ALLOW_REFRESH, false)) "true" else "false"
        val refreshStarturl = if (intent.getBooleanExtra(KEY_REFRESH_STARTUP_URL, false)) "true" else "false"

        // The booleans are sent with --es, so the owner app receives the strings "true" and
        // "false" rather than boolean extras.
        val result = adbClient.execAdbCommand(null, "shell", "am", "broadcast",
                "-a", ACTION_CHANGE_SETTINGS,
                "--es", KEY_URL, url ?: quoteForShell(""),
                "--es", KEY_ALLOW_REFRESH, allowRefresh,
                "--es", KEY_REFRESH_STARTUP_URL, refreshStarturl,
                OWNER_APP_PACKAGE
        )
        Log.d(TAG, "tst kiosk: change config result=$result")
    }

    // adb shell joins its arguments into one command line for the device shell
    private fun quoteForShell(value: String): String {
        // Closes the quote, adds an escaped quote and reopens it. For example, it's becomes
        // 'it'\''s', which the shell reads back as it's.
        return "'" + value.replace("'", "'\\''") + "'"
    }

    /**
     * The external functions are implemented by the native libraries that the init block below
     * loads.
     */
    companion object {
        @JvmStatic
        external fun nativeInit()
        @JvmStatic
        external fun getDeviceList(): String
        @JvmStatic
        external fun adbStart(path: String): Boolean
        @JvmStatic
        external fun adbStop()
        @JvmStatic
        external fun registerAdbDevice(fd: Int)
        @JvmStatic
        external fun isAdbDevice(fd: Int): Boolean
        @JvmStatic
        external fun isServerRunning(): Boolean
        @JvmStatic
        external fun setOnConnectedListener(listener: AdbClient.AdbResultListener)
        @JvmStatic
        external fun setOnDisconnectedListener(listener: AdbClient.AdbResultListener)

        val TAG = "AdbService"

        /**
         * Used as a substring to detect installation, as a prefix to recognise its own owner, and
         * as the target of the broadcasts and the uninstall commands.
         */
        val OWNER_APP_PACKAGE = "eu.dranovo.kioskbrowser"
        val OWNER_RECEIVER = ".DevAdminReceiver"

        val MAIN_ACTIVITY = "eu.dranovo.kioskbrowser.MainActivity"

        /**
         * The first name is the file written to the cache directory; the second is the asset it is
         * copied from.
         */
        val DEV_OWNER_APK_NAME = "kioskbrowser.apk"
        val DEV_OWNER_INPUT_APK = "kioskbrowser.apk"

        const val KEY_SERIAL = "key.SERIAL"
        const val KEY_DEV_INFO = "key.dev.info"
        const val KEY_OTHER_OWNER = "key.other.owner"
        const val KEY_RESULT = "key.result"

        /**
         * Private, because only this service's own PendingIntent sends it.
         */
        private val ACTION_USB_PERMISSION = "eu.dranovo.kioskconfigurator.action.USB_PERMISSION"
        val ACTION_ADB_DEVICE_CONNECTED = "eu.dranovo.kioskconfigurator.action.ADB_DEVICE_CONNECTED"
        val ACTION_ADB_DEVICE_DISCONNECTED = "eu.dranovo.kioskconfigurator.action.ADB_DEVICE_DISCONNECTED"
        val ACTION_MORE_THAN_ONE_DEVICE_CONNECTED = "eu.dranovo.kioskconfigurator.action.MORE_THAN_ONE_DEVICE_CONNECTED"
        val ACTION_NO_DEVICE_CONNECTED = "eu.dranovo.kioskconfigurator.action.NO_DEVICE_CONNECTED"
        val ACTION_DEVICE_UNAUTHORIZED = "eu.dranovo.kioskconfigurator.action.DEVICE_UNAUTHORIZED"
        val ACTION_OTHER_DEVICE_OWNER_SET = "eu.dranovo.kioskconfigurator.action.OTHER_DEVICE_OWNER_SET"
        val ACTION_ENABLE_DEV_OWNER = "eu.dranovo.kioskconfigurator.action.ENABLE_DEV_OWNER"
        val ACTION_DISABLE_DEV_OWNER = "eu.dranovo.kioskconfigurator.action.DISABLE_DEV_OWNER"
        val ACTION_LIST_DEVICES = "eu.dranovo.kioskconfigurator.action.LIST_DEVICES"

        val ACTION_ENABLE_DEV_OWNER_RESULT = "eu.dranovo.kioskconfigurator.action.ENABLE_DEV_OWNER_RESULT"
        val ACTION_DISABLE_DEV_OWNER_RESULT = "eu.dranovo.kioskconfigurator.action.DISABLE_DEV_OWNER_RESULT"

        /**
         * Used both as a start action of this service and as the broadcast action sent to the
         * owner app on the device.
         */
        val ACTION_CHANGE_SETTINGS = "eu.dranovo.kioskbrowser.action.CHANGE_SETTINGS"
        val KEY_URL = "key.URL"
        val KEY_ALLOW_REFRESH = "key.ALLOW_REFRESH"
        val KEY_REFRESH_STARTUP_URL = "key.REFRESH_STARTUP_URL"
        val KEY_ORIENTATION = "key.ORIENTATION"

        init {
            // Runs when the class is first initialized. The libraries load in this order, and
            // nativeInit runs before any other native call.
            System.loadLibrary("c++_shared")
            System.loadLibrary("adb-sixo")

            // our new library
            System.loadLibrary("kiosk-lib")
            nativeInit()
        }
    }
}
