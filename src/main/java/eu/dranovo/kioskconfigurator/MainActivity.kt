/*
 * Shows the main screen that drives AdbService and reports what it broadcasts back. The four
 * buttons send the service start intents, and enable and change settings also carry the URL field
 * and both check boxes. A receiver registered for SERVICE_BROADCASTS turns each reply into the
 * status text, or into a TextDialog for the enable and disable results. The status text, notice
 * and serial are shared state, and only the receiver's handlers change them. onCreate registers
 * the receiver before it starts the service, and onDestroy unregisters it.
 */
package eu.dranovo.kioskconfigurator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

class MainActivity : AppCompatActivity() {

    /**
     * The views stay null until onCreate has run; the methods below use !!, so none of them may
     * run before then.
     */
    private var tvStatus: TextView? = null
    private var etUrl: EditText? = null
    private var cbAllowRefresh: CheckBox? = null
    private var cbRefreshStartUrl: CheckBox? = null

    /**
     * A line from MORE_THAN_ONE_DEVICE_CONNECTED, DEVICE_UNAUTHORIZED or OTHER_DEVICE_OWNER_SET.
     * The service follows each of them with NO_DEVICE_CONNECTED or ADB_DEVICE_CONNECTED, which
     * keep it on screen.
     */
    private var notice: String? = null

    /** A refresh or an action reports no serial: the one from the connection stands. */
    private var serial: String? = null

    /**
     * Runs on the main thread for each service broadcast. Example: MORE_THAN_ONE_DEVICE_CONNECTED
     * shows its line and keeps it in notice. A following ADB_DEVICE_CONNECTED then shows that
     * line, a newline and the device text, and showStatus clears notice so the next report starts
     * without it.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                AdbService.ACTION_ADB_DEVICE_CONNECTED ->
                    showStatus(listOfNotNull(notice, describe(intent.getParcelableExtra(AdbService.KEY_DEV_INFO))).joinToString("\n"))
                AdbService.ACTION_NO_DEVICE_CONNECTED -> showStatus(notice ?: getString(R.string.status_no_device))
                AdbService.ACTION_ADB_DEVICE_DISCONNECTED -> {
                    // Forgetting the serial keeps the next connection from showing an unplugged
                    // device's serial when its own info carries none.
                    serial = null
                    showStatus(getString(R.string.status_disconnected, intent.getStringExtra(AdbService.KEY_SERIAL)))
                }
                AdbService.ACTION_MORE_THAN_ONE_DEVICE_CONNECTED -> showNotice(getString(R.string.status_more_than_one))
                AdbService.ACTION_DEVICE_UNAUTHORIZED -> showNotice(getString(R.string.status_unauthorized))
                AdbService.ACTION_OTHER_DEVICE_OWNER_SET ->
                    showNotice(getString(R.string.status_other_owner, intent.getStringExtra(AdbService.KEY_OTHER_OWNER)))
                // A result without text opens an empty dialog rather than failing.
                AdbService.ACTION_ENABLE_DEV_OWNER_RESULT, AdbService.ACTION_DISABLE_DEV_OWNER_RESULT ->
                    TextDialog.create(intent.getStringExtra(AdbService.KEY_RESULT) ?: "").show(supportFragmentManager)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvStatus = findViewById(R.id.tvStatus)
        etUrl = findViewById(R.id.etUrl)
        cbAllowRefresh = findViewById(R.id.cbAllowRefresh)
        cbRefreshStartUrl = findViewById(R.id.cbRefreshStartUrl)

        // Only enable and change settings send the settings; disable and refresh send the bare
        // action.
        findViewById<Button>(R.id.butEnable).setOnClickListener { startAdbService(AdbService.ACTION_ENABLE_DEV_OWNER, true) }
        findViewById<Button>(R.id.butChangeSettings).setOnClickListener { startAdbService(AdbService.ACTION_CHANGE_SETTINGS, true) }
        findViewById<Button>(R.id.butDisable).setOnClickListener { startAdbService(AdbService.ACTION_DISABLE_DEV_OWNER, false) }
        findViewById<Button>(R.id.butRefresh).setOnClickListener { startAdbService(AdbService.ACTION_LIST_DEVICES, false) }

        val filter = IntentFilter()
        SERVICE_BROADCASTS.forEach { filter.addAction(it) }
        registerReceiver(receiver, filter)

        // This first start carries no action.
        startService(Intent(this, AdbService::class.java))

        // The hint appears on every start until its preference records it as seen.
        if (!getSharedPreferences(HintDialog.PREFS_HINT, Context.MODE_PRIVATE).getBoolean(HintDialog.KEY_HINT_SHOWN, false))
            HintDialog().show(supportFragmentManager)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        // Only a real exit stops the service; a rotation keeps the adb server and its device.
        if (isFinishing)
            killServiceIfRunning(this, AdbService::class.java)
        super.onDestroy()
    }

    /**
     * Every button goes through here. The settings are read at the moment of the click, so an
     * empty field is sent as an empty string, not null.
     */
    private fun startAdbService(action: String, withSettings: Boolean) {
        val intent = Intent(this, AdbService::class.java).setAction(action)
        if (withSettings) {
            intent.putExtra(AdbService.KEY_URL, etUrl!!.text.toString())
            intent.putExtra(AdbService.KEY_ALLOW_REFRESH, cbAllowRefresh!!.isChecked)
            intent.putExtra(AdbService.KEY_REFRESH_STARTUP_URL, cbRefreshStartUrl!!.isChecked)
        }
        startService(intent)
    }

    /**
     * Builds the device text from the four fields of the info. A reported serial replaces the
     * stored one, and a report without one reuses it. Example: after enable the info has a null
     * serial, so the screen keeps the serial from the connection. With nothing stored either, the
     * unknown string is shown.
     */
    private fun describe(info: AdbService.AndroidDeviceInfo?): String {
        if (info == null) return getString(R.string.status_no_device)
        info.serial?.let { serial = it }
        return getString(R.string.status_device,
                serial ?: getString(R.string.status_unknown),
                getAndroidVersionFrom(info.apiVersion),
                getString(if (info.browserIsInstalled) R.string.status_yes else R.string.status_no),
                info.devOwnerPkg ?: getString(R.string.status_none))
    }

    /**
     * Kept in notice so that the no-device or connected broadcast that follows can still show it.
     */
    private fun showNotice(line: String) {
        notice = line
        tvStatus!!.text = line
    }

    /**
     * Every full status clears the notice, so a notice lasts until the next status report.
     */
    private fun showStatus(text: String) {
        notice = null
        tvStatus!!.text = text
    }

    /**
     * Host.Broadcasts in the tests registers for this same list.
     */
    companion object {
        /** What AdbService broadcasts, all shown on this screen. */
        val SERVICE_BROADCASTS = listOf(AdbService.ACTION_ADB_DEVICE_CONNECTED, AdbService.ACTION_ADB_DEVICE_DISCONNECTED,
                AdbService.ACTION_NO_DEVICE_CONNECTED, AdbService.ACTION_MORE_THAN_ONE_DEVICE_CONNECTED,
                AdbService.ACTION_DEVICE_UNAUTHORIZED, AdbService.ACTION_OTHER_DEVICE_OWNER_SET,
                AdbService.ACTION_ENABLE_DEV_OWNER_RESULT, AdbService.ACTION_DISABLE_DEV_OWNER_RESULT)
    }
}
