/*
 * Walks the welcome screen through its checks, the framework dialog, the Android Auto restart and
 * the done button. After clicking restart, the test sends the report broadcast itself, with an
 * empty hooks list, and waits for the row to say Working. The restart itself is seen through the
 * am log. Done must store welcome_done and open the settings screen.
 */
package io.github.vallevio.aanext

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @Test
    fun checksRootFrameworkAndAndroidAutoThenDoneLeadsHome() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val screen = welcome.window.decorView
        // Waits up to 8 s for the restart row to appear, since the asserts below read the screen
        // only once.
        settle(8_000) { "Restart Android Auto" in texts(screen) }
        val shown = texts(screen)
        // Each text is also passed as the assertion message, so a failure names the text that was
        // missing.
        listOf("Granted", "Module framework: Xposed", "Restart Android Auto").forEach { assertTrue(it, it in shown) }

        screen.row("Module framework: Xposed").performClick()
        assertTrue("Enable the module in Xposed" in texts(ShadowDialog.getLatestDialog().window!!.decorView))

        // The log is deleted first, so its only line must come from the restart click below.
        amLog.delete()
        screen.row("Android Auto").performClick()
        app.sendBroadcast(Intent(AppState.ACTION_REPORT).setPackage(app.packageName)
            .putExtra(AppState.EXTRA_REPORT, """{"hooks":[]}"""))
        settle(8_000) { "Working" in texts(screen) }
        assertTrue("Working" in texts(screen))
        assertEquals(listOf("force-stop com.google.android.projection.gearhead"), amLog.readLines())

        welcome.findViewById<android.view.View>(R.id.done).performClick()
        assertTrue(app.getSharedPreferences("state", Context.MODE_PRIVATE).getBoolean("welcome_done", false))
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
