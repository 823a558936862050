/*
 * Passes USB-attach broadcasts on to AdbService, but only while that service is already running.
 */
package eu.dranovo.kioskconfigurator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log

class UsbReceiver : BroadcastReceiver() {
    companion object {
        var TAG = "UsbReceiver"
            private set
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent gives a null action, which the nullable equals treats as unequal, so
        // nothing happens.
        if (intent?.action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            try {
                handleDeviceAttached(context, intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Logged after the try, so it appears even when forwarding threw.
            Log.d(TAG, "usb device connected")
        }
    }

    fun handleDeviceAttached(context: Context?, intent: Intent?) {
        if (context == null) throw NullPointerException()
        // Forward the intent to the service only when it is already running
        if (isServiceRunning(context, AdbService::class.java)) {
            // Retargets the received intent itself, so the service gets its action and extras
            // unchanged.
            intent?.setClass(context, AdbService::class.java)
            context.startService(intent)
        }
    }
}
