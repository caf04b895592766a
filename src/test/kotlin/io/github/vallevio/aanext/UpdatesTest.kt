/*
 * Checks the update check, the download and the version comparison against a release server run as
 * a python3 child process on port 5289. Each test instance writes a 300,000-byte apk, and publish
 * starts the server with that file and a tag. stop ends the server process after every test. home
 * marks the welcome as done, opens the home screen, and waits up to 5 s until a toast or a dialog
 * shows the outcome of the check.
 */
package io.github.vallevio.aanext

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.IOException
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * The file is rewritten for each test instance, so the downloaded copy can be compared byte
     * for byte against known content.
     */
    private val apk = File("target/aa-next.apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    private var server: Process? = null

    /** The release server stand-in, publishing [apk] as release [tag]. */
    private fun publish(tag: String) {
        server = ProcessBuilder("python3", "stubs/release_server.py", apk.path, tag).inheritIO().start()
        // Polls up to 100 times, 50 ms apart, about 5 s in all. If the port never opens, publish
        // returns anyway and the test fails later on the check result.
        repeat(100) { if (runCatching { Socket("localhost", 5289).close() }.isSuccess) return; Thread.sleep(50) }
    }

    @After
    fun stop() { server?.destroy(); server?.waitFor() }

    private fun home() = welcomeDone().let { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }
        .also { settle(5_000) { ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != null } }

    @Test
    fun aNewerReleaseIsOfferedDownloadedAndHandedToTheInstaller() {
        publish("v1.0.3")
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.update_banner).visibility)
        assertEquals("Version 1.0.3 is available", home.findViewById<TextView>(R.id.update_title).text.toString())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Without permission to install packages, the first click only opens the unknown-sources
        // settings. The test grants the permission and clicks the same button again.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(5_000) { !dialog.isShowing }
        // The dialog closes once the download is handed on, but its message view keeps the last
        // progress text.
        assertEquals("Downloading… 100%", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The apk is handed to the installer through a content URI of the app's own provider, with
        // the release version in the file name.
        assertEquals("content://io.github.exampleuser.aanext.updates/updates/aa-next-1.0.3.apk", install.dataString)
        assertTrue(File(app.cacheDir, "updates/aa-next-1.0.3.apk").readBytes().contentEquals(apk.readBytes()))
    }

    @Test
    fun theSameVersionIsNotOffered() {
        publish("v1.0.2")
        val home = home()
        assertEquals(View.GONE, home.findViewById<View>(R.id.update_banner).visibility)
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withTheServerDownTheErrorShows() {
        home()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't check for updates: "))
    }

    @Test
    fun versionsCompareByTheirNumbersInOrder() {
        assertTrue(Updates.isNewer("1.0.10", "1.0.9"))
        assertTrue(Updates.isNewer("1.1", "1.0.9"))
        // Adding trailing zero parts does not make a version newer: 1.0.0 against 1.0, and 0.0
        // against 0.
        assertFalse(Updates.isNewer("1.0.0", "1.0"))
        assertFalse(Updates.isNewer("0.0", "0"))
        assertFalse(Updates.isNewer("1.2-beta3", "1.2.3"))
    }

    @Test
    fun downloadReusesAFinishedFileAndRefusesATruncatedOne() {
        val folder = File(app.cacheDir, "updates").apply { mkdirs() }
        val done = File(folder, "aa-next-2.0.apk").apply { writeBytes(ByteArray(10)) }
        val stale = File(folder, "aa-next-1.9.apk").apply { writeBytes(ByteArray(3)) }
        val unreachable = "http://localhost:5289/download/none"
        // A cached file whose size matches the release's 10 bytes is returned without a request to
        // the unreachable URL. A cached file of another version is left in place at this point.
        assertEquals(done, Updates.download(app, Updates.Release("2.0", "", unreachable, 10)) { _, _ -> })
        assertTrue(stale.exists())

        publish("v2.1")
        val error = assertThrows(IOException::class.java) {
            // The release declares one byte more than the server sends, so the download ends short
            // and throws. Afterwards both cached files are gone.
            Updates.download(app, Updates.Release("2.1", "", "http://localhost:5289/download/aa-next.apk", apk.length() + 1)) { _, _ -> }
        }
        assertEquals("The download was cut short, try again", error.message)
        assertFalse(done.exists() || stale.exists())
        // A release with no URL and a size of -1 also ends in an IOException.
        assertThrows(IOException::class.java) { Updates.download(app, Updates.Release("2.2", "", null, -1)) { _, _ -> } }
    }
}
