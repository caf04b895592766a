/*
 * Checks what turning on the microG switch from the System screen shows for each state of the
 * microG package: not installed, installed without ADD_TRUSTED_DISPLAY, installed with only part
 * of the location permissions, and installed with everything granted. Each test installs a package
 * under the microG name with the permissions it wants marked as granted. It then calls turnOn,
 * which opens the category screen, clicks the row, lets the looper run, and returns the visible
 * texts together with the latest dialog. Where a dialog button is clicked, the test reads the next
 * started activity.
 */
package io.github.vallevio.aanext

import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MicroGTest {
    private val microg = "com.google.android.gms"

    /**
     * Each requested permission is flagged granted, so the package manager reports exactly these
     * permissions as held. With no arguments the package would exist but hold nothing; the first
     * test does not call this at all, so microG is absent.
     */
    private fun install(vararg granted: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = microg
        requestedPermissions = arrayOf(*granted)
        requestedPermissionsFlags = IntArray(granted.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
    })

    /** Turns the microG toggle on from the System screen; the dialog it shows, if any. */
    private fun turnOn(): Pair<List<String>, AlertDialog?> {
        val system = Robolectric.buildActivity(CategoryActivity::class.java,
            Intent(app, CategoryActivity::class.java).putExtra("category", "SYSTEM")).setup().get()
        system.window.decorView.row("Use microG in place of Google services").performClick()
        settle(100)
        // Robolectric gives null from getLatestDialog when no dialog was shown, and the
        // all-granted test relies on that.
        return texts(system.window.decorView) to ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test
    fun missingMicroGOffersItsDownload() {
        val (screen, dialog) = turnOn()
        assertTrue("microG is missing or lacks access" in screen)
        assertTrue("Install microG" in texts(dialog!!.window!!.decorView))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://github.com/MorpheApp/MicroG-RE/releases/latest", opened.dataString)
    }

    @Test
    fun withoutSystemAccessTheSystemDialogShows() {
        install(*MICROG_LOCATION.toTypedArray())
        val (screen, dialog) = turnOn()
        assertTrue("microG is missing or lacks access" in screen)
        assertTrue("System access" in texts(dialog!!.window!!.decorView))
    }

    @Test
    fun withoutLocationTheLocationDialogOpensMicroGsSettings() {
        // Only the first location permission is granted here, so system access is present and
        // location is what is missing.
        install("android.permission.ADD_TRUSTED_DISPLAY", MICROG_LOCATION.first())
        val (_, dialog) = turnOn()
        assertTrue("Location" in texts(dialog!!.window!!.decorView))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:$microg", opened.dataString)
    }

    @Test
    fun withEverythingGrantedItSaysReadyAndAsksNothing() {
        install("android.permission.ADD_TRUSTED_DISPLAY", *MICROG_LOCATION.toTypedArray())
        val (screen, dialog) = turnOn()
        assertTrue("microG is installed and ready" in screen)
        assertNull(dialog)
    }
}
