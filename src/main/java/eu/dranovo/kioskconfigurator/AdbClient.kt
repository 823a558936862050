/*
 * Wraps a native adb client handle and runs adb commands through it, either collecting output as a
 * string or passing results to a listener. The handle is acquired in the constructor, and every
 * method checks it before use. destroyAdbClient releases the handle and zeroes it, so later calls
 * log an error and return -1 or null, or throw. deviceList runs "devices -l" and turns each
 * listing line into an AndroidDevice. The command overloads target a single device with "-s
 * serial" only when that device's serial is usable.
 */
package eu.dranovo.kioskconfigurator

import android.text.TextUtils
import android.util.Log

class AdbClient
{
    // Native handle from createAdbClient; 0 means it was never acquired or has already been
    // released.
    private var ptr: Long = 0


    @Throws(NullPointerException::class)
    constructor()
    {
        // A 0 result from the native side makes construction fail, so any object that is built
        // holds a nonzero handle until it is destroyed.
        ptr = createAdbClient()
        if (ptr == 0L)
        {
            throw NullPointerException("could not acquire AdbClientConnection")
        }
    }

    // Runs adb again on every read, so each access returns a fresh list. Lines with fewer than
    // three space-separated tokens are still added, with all of their fields left null.
    val deviceList: List<AndroidDevice>
        @Throws(NullPointerException::class)
        get()
        {

            if (ptr == 0L)
            {
                throw NullPointerException("AdbClientConnection has already been released")
            }

            val foundDevices = ArrayList<AndroidDevice>()
            val devicesOutput = execAdbCommand(null, "devices", "-l")

            Log.d(TAG, "Found devices: " + devicesOutput!!)

            if (devicesOutput.isNotEmpty())
            {
                val outputTokens = devicesOutput.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // The listing starts with the header "List of devices attached", which is no device.
                for (deviceLine in outputTokens.filterNot { it.startsWith("List of devices") })
                {
                    val device = AndroidDevice()
                    // The marker contains spaces and would otherwise split into several tokens;
                    // replacing it with "-" keeps the serial in token 0, and execAdbCommand treats
                    // "-" as an unusable serial.
                    val deviceLineFixed = if (deviceLine.contains("(no serial number)"))
                    {
                        Log.d(TAG, "this device cannot get serial for $deviceLine")
                        deviceLine.replace("(no serial number)", "-")
                    } else
                        deviceLine

                    // For example, "abc123 device product:p1 model:m1 device:d1" gives serial
                    // "abc123" and devpath "device", and the key:value tokens fill the remaining
                    // fields.
                    val tokens = deviceLineFixed.split(" +".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    if (tokens.size >= 3)
                    {
                        device.serial = tokens[0]
                        device.devpath = tokens[1]
                        // A value is kept only when splitting on ':' yields exactly two parts, so
                        // an empty value or a value that contains ':' leaves the field null.
                        val product = findIfContains("product:", tokens)
                        if (product != -1)
                        {
                            val value = tokens[product].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (value.size == 2)
                                device.product = value[1]

                        }
                        val model = findIfContains("model:", tokens)
                        if (model != -1)
                        {
                            val value = tokens[model].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (value.size == 2)
                                device.model = value[1]
                        }
                        val deviceField = findIfContains("device:", tokens)
                        if (deviceField != -1)
                        {
                            val value = tokens[deviceField].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (value.size == 2)
                                device.device = value[1]
                        }
                    }

                    foundDevices.add(device)
                }
            }
            return foundDevices
        }

    // Returns the native result code, or -1 when the handle is already released.
    @Throws(NullPointerException::class)
    fun execAdbCommand(listener: AdbResultListener, device: AndroidDevice?, vararg args: String): Int
    {
        if (ptr == 0L)
        {
            Log.e(TAG, "AdbClientConnection already released")
            return -1
        }

        // A serial that is null, empty, "-", contains "??" or contains "no serial" cannot be used
        // with "-s", so the command goes without a target.
        if (device == null || device.serial == null || device.serial!!.isEmpty() || device.serial!!.trim() == "-" || device.serial!!.contains("??") || device.serial!!.toLowerCase().contains("no serial"))
        {
            return execAdbCommand(ptr, listener, *args)
        } else
        {
            // For example, serial "abc" and args ["shell","ls"] become ["-s","abc","shell","ls"].
            val tempArgs = mutableListOf<String>()
            tempArgs.add("-s")
            tempArgs.add(device.serial!!)
            for (arg in args)
                tempArgs.add(arg)
            return execAdbCommand(ptr, listener, *tempArgs.toTypedArray())
        }
    }

    // Same targeting rules as the listener overload, but returns the native output string, or null
    // when the handle is released.
    fun execAdbCommand(device: AndroidDevice?, vararg args: String): String?
    {
        if (ptr == 0L)
        {
            Log.e(TAG, "AdbClientConnection already released")
            return null
        }

        var result: String?

        if (device == null || device.serial == null || device.serial!!.isEmpty() || device.serial!!.trim() == "-" || device.serial!!.contains("??") || device.serial!!.toLowerCase().contains("no serial"))
        {
            Log.d(TAG, "Cannot use serial to target adb commands...will try the default device " + device + " : " + TextUtils.join(" ", args))
            result = execAdbCommand2(ptr, *args)
        } else
        {
            val tempArgs = mutableListOf<String>()
            tempArgs.add("-s")
            tempArgs.add(device.serial!!)
            for (arg in args)
                tempArgs.add(arg)
            result = execAdbCommand2(ptr, *tempArgs.toTypedArray())
        }
        return result
    }

    // Never adds "-s", so adb picks the device itself.
    @Throws(NullPointerException::class)
    fun execAdbCommand(listener: AdbResultListener, vararg args: String): Int
    {
        if (ptr == 0L)
        {
            Log.e(TAG, "AdbClientConnection already released")
            return -1
        }

        return execAdbCommand(ptr, listener, *args)
    }

    // Calling this twice only logs; ptr stays 0 either way, and every later call fails fast.
    fun destroyAdbClient()
    {
        if (ptr == 0L)
        {
            Log.e(TAG, "AdbClientConnection already released")
        }
        else
        {
            destroyAdbClient(ptr)
        }
        ptr = 0
    }




    // Case-insensitive substring search that returns the first matching index, or -1 when no token
    // matches.
    private fun findIfContains(containsWhat: String, inWhat: Array<String>): Int
    {
        for (i in inWhat.indices)
        {
            if (inWhat[i].toLowerCase().contains(containsWhat.toLowerCase()))
                return i
        }
        return -1
    }

    // Passed to the native execAdbCommand, which delivers result strings through onAdbResult.
    interface AdbResultListener
    {
        fun onAdbResult(result: String)
    }

    private external fun createAdbClient(): Long
    private external fun destroyAdbClient(ptr: Long)
    private external fun execAdbCommand(ptr: Long, callback: AdbResultListener?, vararg args: String): Int
    private external fun execAdbCommand2(ptr: Long, vararg args: String?): String


    companion object
    {
        private var TAG = "AdbClient"

        // Runs once, when the companion is first initialised, so the native libraries are loaded
        // before any external function is called.
        init
        {
            System.loadLibrary("c++_shared")
            System.loadLibrary("adb-sixo")
            System.loadLibrary("kiosk-lib")
        }
    }
}
