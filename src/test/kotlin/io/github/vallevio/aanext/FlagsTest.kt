/*
 * Robolectric tests for FlagsActivity. They check that catalogue flags appear under their group
 * headings, that search and the "Modified" chip narrow the list, and that overrides are edited,
 * checked and stored under the "flags" key. They also cover the raw editor, the override count on
 * the SYSTEM category, and resetting everything through its confirmation dialog.
 */
package io.github.vallevio.aanext

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FlagsTest {
    /**
     * JUnit makes a new test instance for each test, so each test starts with a fresh activity.
     */
    private val flags = Robolectric.buildActivity(FlagsActivity::class.java).setup().get()
    private val screen: View get() = flags.window.decorView
    /**
     * Reads the raw override text, or "" when none is stored.
     */
    private val stored get() = app.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE).getString("flags", "")!!
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Sets the text, confirms the dialog with the positive button, and lets the screen settle.
     */
    private fun EditText.inDialog(text: String) { setText(text); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(100) }

    @Test
    fun knownFlagsShowByGroupAndNarrowBySearchAndFilter() {
        val shown = texts(screen)
        // Every label must be found, and each must appear before the next, so the groups and their
        // flags are in order.
        assertTrue(listOf("Display", "Dark mode", "Media", "Volume step", "Navigation", "System", "Launcher title")
            .map { shown.indexOf(it) }.zipWithNext().all { (a, b) -> a in 0 until b })

        flags.findViewById<EditText>(R.id.query).setText("volume")
        assertTrue("Volume step" in texts(screen) && "Dark mode" !in texts(screen))
        // A query with no match shows an empty-state message; clearing the query brings the list
        // back.
        flags.findViewById<EditText>(R.id.query).setText("no such flag")
        assertTrue("No flags match" in texts(screen))
        flags.findViewById<EditText>(R.id.query).setText("")

        // Tapping a boolean flag overrides it; the "Modified" chip then leaves only that flag
        // among the catalogue titles.
        screen.row("Speed limit").performClick()
        settle(100)
        screen.row("Modified").let { (it as Chip).isChecked = true }
        assertEquals(listOf("Speed limit"), FeatureFlag.all.map { it.title }.filter { it in texts(screen) })
    }

    @Test
    fun overridesAreEditedStoredAndCounted() {
        screen.row("Dark mode").performClick()
        settle(100)
        // Dark mode's default is "false", so the tap stores "true" as the only line.
        assertEquals("SystemUi__dark_mode_enabled=true", stored)

        screen.row("Screen density").performClick()
        settle(100)
        val input = findEditText(dialog.window!!.decorView)
        // "2.5" does not fit the density flag's LONG type, so the dialog stays open and shows the
        // type message.
        input.inDialog("2.5")
        assertTrue(dialog.isShowing)
        assertTrue("This value doesn't fit the flag's type" in texts(dialog.window!!.decorView))
        input.inDialog("240")
        // The second override is added after the first, and the first is kept.
        assertEquals(mapOf("SystemUi__dark_mode_enabled" to "true", "SystemUi__dpi_override" to "240"), FlagOverrides.parse(stored))

        screen.row("Add").performClick()
        settle(100)
        // A name with a space fails validName, and the error appears on the name field.
        dialog.findViewById<EditText>(R.id.name)!!.inDialog("bad name")
        assertEquals("Use letters, digits, dots, dashes and underscores",
            dialog.findViewById<TextInputLayout>(R.id.name_layout)!!.error)
        dialog.findViewById<EditText>(R.id.name)!!.inDialog("Custom__flag")
        assertEquals("true", FlagOverrides.parse(stored)["Custom__flag"])
        val shown = texts(screen)
        // A flag that is not in the catalogue is listed under a "Custom" heading.
        assertTrue(shown.indexOf("Custom") < shown.indexOf("Custom__flag"))

        screen.row("Raw editor").performClick()
        settle(100)
        // The raw editor replaces the stored text exactly as typed.
        findEditText(dialog.window!!.decorView).inDialog("A__b=1\nC__d=x")
        assertEquals("A__b=1\nC__d=x", stored)
        val system = Robolectric.buildActivity(CategoryActivity::class.java,
            Intent(app, CategoryActivity::class.java).putExtra("category", "SYSTEM")).setup().get()
        // The SYSTEM category counts the parsed overrides: 2 for this text.
        assertTrue("2 overrides" in texts(system.window.decorView))

        // Reset asks for confirmation first; confirming empties the text, shows "No overrides" and
        // hides the reset row.
        screen.row("Reset all").performClick()
        settle(100)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        assertEquals("", stored)
        assertTrue("No overrides" in texts(screen))
        assertFalse("Reset all" in texts(screen))
    }

    /**
     * Searches depth-first for the first EditText. Leaves that are not editors throw, and
     * runCatching skips them; firstNotNullOf throws when a whole subtree has none.
     */
    private fun findEditText(view: View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findEditText(view.getChildAt(it)) }.getOrNull() }
        else -> error("no editor")
    }
}
