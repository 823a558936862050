/*
 * Checks the licence gate in front of the main screen. Acceptance is stored in the "eula_prefs"
 * preferences as the file name of the accepted licence. Without that value, SplashActivity shows
 * the EulaChecker dialog with the asset text: agreeing stores the name, opens MainActivity and
 * finishes, while disagreeing or going back finishes and stores nothing. With the value already
 * stored, the dialog is skipped.
 */
package eu.dranovo.kioskconfigurator

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * The dialog is found by its class-name tag and is null when it is not shown.
     */
    private fun eula(activity: SplashActivity) =
            activity.supportFragmentManager.findFragmentByTag(EulaChecker::class.java.name) as EulaChecker?

    private fun nextActivityClass(activity: SplashActivity) =
            shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Stays null until the user has agreed.
     */
    private fun accepted() = Host.app.getSharedPreferences("eula_prefs", Context.MODE_PRIVATE).getString("bugjaeger_accepted", null)

    @Test
    fun firstStartShowsTheLicenceAndAgreeOpensTheMainScreen() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = eula(activity)!!.dialog!!
        val licence = Host.app.assets.open("eula_1.0.txt").bufferedReader().readText()

        // The dialog shows the licence asset word for word.
        assertEquals(licence, dialog.findViewById<TextView>(R.id.tv_eula).text.toString())
        dialog.findViewById<Button>(R.id.but_agree).performClick()

        assertEquals("eula_1.0.txt", accepted())
        assertEquals(MainActivity::class.java.name, nextActivityClass(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun disagreeOrBackClosesTheApp() {
        val declined = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        eula(declined)!!.dialog!!.findViewById<Button>(R.id.but_disagree).performClick()
        val backed = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Back on the dialog cancels it; idling lets the cancellation finish the activity.
        eula(backed)!!.dialog!!.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        for (activity in listOf(declined, backed)) {
            assertTrue(activity.isFinishing)
            assertNull(nextActivityClass(activity))
        }
        assertNull(accepted())
    }

    @Test
    fun laterStartGoesStraightToTheMainScreen() {
        // Writing the accepted name up front stands for an earlier agreement.
        Host.app.getSharedPreferences("eula_prefs", Context.MODE_PRIVATE).edit()
                .putString("bugjaeger_accepted", "eula_1.0.txt").commit()

        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertNull(eula(activity))
        assertEquals(MainActivity::class.java.name, nextActivityClass(activity))
    }
}
