/*
 * Robolectric tests that open CategoryActivity for each category and act on its rows like a user
 * would. They check that toggles, dialog choices and text fields end up in the settings file. They
 * also check that a toggle restarts Android Auto with two am commands, in a fixed order.
 */
package io.github.vallevio.aanext

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CategoryTest {
    /**
     * The category is passed by its constant's name in the "category" extra, and setup runs the
     * activity up to resumed.
     */
    private fun open(category: Category) = Robolectric.buildActivity(CategoryActivity::class.java,
        Intent(app, CategoryActivity::class.java).putExtra("category", category.name)).setup().get()

    /**
     * Reads the same settings file the screens write, so each test can check stored values
     * directly.
     */
    private val prefs get() = app.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE)

    @Test
    fun eachCategoryOpensWithItsRows() {
        // Pairs each category with one row string its screen must show next to the category's
        // title.
        mapOf(Category.APPS to R.string.pinned_apps, Category.DRIVING to R.string.no_lockouts,
            Category.NOTIFICATIONS to R.string.notification_timeout, Category.SCREEN to R.string.phone_screen,
            Category.SYSTEM to R.string.flags_hint, Category.CUSTOM to R.string.custom_tile,
            Category.ABOUT to R.string.hook_status,
        ).forEach { (category, row) ->
            val shown = texts(open(category).window.decorView)
            assertTrue("$category", app.getString(category.title) in shown && app.getString(row) in shown)
        }
    }

    @Test
    fun aToggleIsStoredAndAppliedByRestartingAndroidAuto() {
        // The log is deleted first, so the line count below sees only the commands from this
        // click.
        amLog.delete()
        open(Category.DRIVING).window.decorView.row(app.getString(R.string.no_lockouts)).performClick()
        assertTrue(prefs.getBoolean("no_lockouts", false))
        // The test waits until both commands are logged, because the restart runs off the main
        // thread.
        settle(5_000) { amLog.exists() && amLog.readLines().size == 2 }
        // The order matters: Android Auto is force-stopped first and then its startup service is
        // started again.
        assertEquals(listOf("force-stop com.google.android.projection.gearhead",
            "startservice com.google.android.projection.gearhead/com.google.android.apps.auto.carservice.service.impl.GearheadCarStartupService"),
            amLog.readLines())
    }

    @Test
    fun pickerPinnedAppsAndFieldStoreTheirValues() {
        // Two launcher activities are registered so the pinned-apps picker has something to list.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            listOf("org.example.maps" to "Maps", "org.example.music" to "Music").map { (pkg, label) ->
                ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
                    nonLocalizedLabel = label
                }
            })
        val apps = open(Category.APPS).window.decorView
        apps.row(app.getString(R.string.phone_app_size)).performClick()
        val sizes = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicking list item 1 stores "80" as a string and the row shows "80%".
        sizes.performItemClick(sizes.adapter.getView(1, null, sizes), 1, 1)
        assertEquals("80", prefs.getString("app_scale", null))
        assertTrue("80%" in texts(apps))

        apps.row(app.getString(R.string.pinned_apps)).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // "mus" still matches "Music", so the search ignores case; "Maps" is filtered out.
        dialog.findViewById<EditText>(R.id.search)!!.setText("mus")
        assertEquals(listOf("Music"), texts(dialog.findViewById(R.id.apps)!!))
        dialog.window!!.decorView.row("Music").performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        // The package name is stored, not the label that was tapped.
        assertEquals(setOf("org.example.music"), prefs.getStringSet("pinned_apps", null))

        val url = open(Category.CUSTOM).findViewById<EditText>(R.id.input)
        // The surrounding spaces are trimmed when the done action stores the URL.
        url.setText(" https://tile.example ")
        url.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("https://tile.example", prefs.getString("custom_tile_url", null))
    }
}
