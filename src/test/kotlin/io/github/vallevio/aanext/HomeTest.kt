/*
 * Robolectric tests for the home screen opened from the launcher intent. On first run it hands off
 * to the welcome screen. Otherwise it shows the category cards with their settings counts, opens a
 * category by name, and counts the last report's entries by state.
 */
package io.github.vallevio.aanext

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Uses the same launch intent the launcher would send.
     */
    private fun launch(): SettingsActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    @Test
    fun firstRunOpensTheWelcomeScreen() {
        // Before the welcome is done, home finishes and starts WelcomeActivity instead.
        val home = launch()
        assertTrue(home.isFinishing)
        assertEquals(WelcomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeShowsSevenCardsWithTheirCountsAndOpensACategory() {
        welcomeDone()
        val home = launch()
        val screen = texts(home.window.decorView)
        // The counts match Category's last argument, with "1 setting" singular for DRIVING.
        listOf("Apps", "10 settings", "Driving", "1 setting", "Screen", "2 settings", "System", "3 settings",
            "Version 1.0.2", "Waiting for Android Auto to report").forEach { assertTrue(it, it in screen) }
        home.window.decorView.row("Driving").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, opened.component!!.className)
        // The category travels as the constant's name.
        assertEquals("DRIVING", opened.getStringExtra("category"))
    }

    @Test
    fun withNothingReportedHomeShowsTheNoticeAndWelcomeSaysNotEnabled() {
        welcomeDone()
        // With nothing reported, the not-active notice is visible and the welcome screen says the
        // module is not enabled.
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.not_active).visibility)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertTrue(app.getString(R.string.status_not_enabled) in texts(welcome.window.decorView))
    }

    @Test
    fun heroCountsTheLastReportByState() {
        welcomeDone()
        // The entry with state "odd" is counted in no box, so the expected counts are 2 ready, 1
        // off and 1 failed.
        val report = """{"hooks":[{"state":"ready"},{"state":"ready"},{"state":"off"},{"state":"failed"},{"state":"odd"}]}"""
        // The report is sent the way Entry sends it, so AppState's receiver stores it before home
        // reads it.
        app.sendBroadcast(Intent(AppState.ACTION_REPORT).setPackage(app.packageName).putExtra(AppState.EXTRA_REPORT, report))
        settle(200)
        val home = launch()
        assertEquals(listOf("2", "1", "1"), listOf(R.id.status_ready, R.id.status_off, R.id.status_failed)
            .map { home.findViewById<TextView>(it).text.toString() })
    }
}
