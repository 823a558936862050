/*
 * Gates entry to MainActivity behind license acceptance. A stored marker equal to the current
 * license file name goes straight on. Otherwise EulaChecker is shown, and its accept or decline
 * callback decides whether to continue or close.
 */
package eu.dranovo.kioskconfigurator

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class SplashActivity : AppCompatActivity(), EulaChecker.OnEulaCheckedListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        startMainIfEulaConfirmed()
    }

    private fun startMainIfEulaConfirmed() {
        var eulaVer = ""
        try {
            eulaVer = getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE).getString(EULA_ACCEPTED_KEY, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A marker stored for a different file name fails this check, so changing
        // LICENSE_FILE_NAME asks for acceptance again.
        if (eulaVer == EulaChecker.LICENSE_FILE_NAME) {
            startOtherActivity(MainActivity::class.java)
        } else {
            val eulaChecker = EulaChecker.create()
            if (!eulaChecker.isAdded && !eulaChecker.isVisible)
                eulaChecker.show(supportFragmentManager)

        }
    }

    override fun onAccept() {
        getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(EULA_ACCEPTED_KEY, EulaChecker.LICENSE_FILE_NAME)
                .commit()
        startOtherActivity(MainActivity::class.java)
    }

    override fun onDecline() {
        finish()
    }

    /**
     * Finishing here keeps the splash out of the back stack, so pressing back in the started
     * activity does not return to it.
     */
    fun startOtherActivity(clazz: Class<*>) {
        val intent = Intent(this, clazz)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    companion object {

        private var MAIN_PREFS = "eula_prefs"
        private var EULA_ACCEPTED_KEY = "bugjaeger_accepted"
    }
}
