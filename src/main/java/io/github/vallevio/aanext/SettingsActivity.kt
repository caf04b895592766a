/*
 * Builds the home screen, or sends the user to the welcome screen and stops until the
 * "welcome_done" flag is set in the "state" preferences. Otherwise it stacks an intro, a status
 * hero, an update banner, a section label and one card per category into `content`. Each card
 * opens `CategoryActivity` with that category. The status hero counts hook states from
 * `AppState`'s last report. It is filled once its views are looked up, and refreshed on every
 * resume after that.
 */
package io.github.vallevio.aanext

import android.content.res.ColorStateList
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.enableEdgeToEdge

import com.google.android.material.color.MaterialColors

class SettingsActivity : SettingsScreen() {
    private lateinit var statusRow: View
    private lateinit var statusSummary: TextView
    private lateinit var statusReady: TextView
    private lateinit var statusOff: TextView
    private lateinit var statusFailed: TextView
    private lateinit var statusProgress: com.google.android.material.progressindicator.LinearProgressIndicator

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Until first-run setup is done, send the user to the welcome screen.
        if (!getSharedPreferences("state", MODE_PRIVATE).getBoolean("welcome_done", false)) {
            startActivity(Intent(this, WelcomeActivity::class.java))
            // Finishing and returning here builds no layout, so `statusRow` stays uninitialized;
            // `onResume` checks for that before refreshing.
            finish()
            return
        }
        setContentView(R.layout.activity_settings)
        // Runs before anything is added to `content` below.
        prepare(R.id.content, R.id.actions)
        findViewById<com.google.android.material.appbar.CollapsingToolbarLayout>(R.id.collapsing)
            .title = getString(R.string.app_name)
        // Keep the scroll's bottom padding clear of the actions bar as its
        // height changes.
        val scroll = findViewById<androidx.core.widget.NestedScrollView>(R.id.scroll)
        // Captured once so the padding is always the original value plus the bar height. Reading
        // `paddingBottom` inside the listener would add the height again on each layout. Example:
        // base 16, bar 64 gives 80, and later passes at height 64 leave it at 80.
        val base = scroll.paddingBottom
        findViewById<View>(R.id.actions).addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val bottom = base + v.height
            // Skips the bar while it has no height. Setting padding only when it differs avoids a
            // layout that would fire this listener again without end.
            if (v.height > 0 && scroll.paddingBottom != bottom)
                scroll.setPadding(scroll.paddingLeft, scroll.paddingTop, scroll.paddingRight, bottom)
        }
        // Setup not active and nothing reported yet: show the notice, which
        // leads back to the welcome screen.
        if (Prefs.open(this) == null && !AppState.reported(this)) {
            findViewById<View>(R.id.not_active).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    startActivity(Intent(this@SettingsActivity, WelcomeActivity::class.java))
                    // Finishing here keeps this screen off the back stack, so the user does not
                    // return to an inactive home screen.
                    finish()
                }
            }
        }
        // Intro and status hero at the top of the home screen.
        content.addView(
            layoutInflater.inflate(R.layout.item_home_intro, content, false)
        )
        statusRow = layoutInflater.inflate(R.layout.item_status_hero, content, false).apply {
            setOnClickListener {
                startActivity(Intent(this@SettingsActivity, StatusActivity::class.java))
            }
        }
        content.addView(statusRow)
        // These lookups must come before `refreshStatus`, which writes to all five fields.
        statusRow.apply {
            statusSummary = findViewById(R.id.status_summary)
            statusReady = findViewById(R.id.status_ready)
            statusOff = findViewById(R.id.status_off)
            statusFailed = findViewById(R.id.status_failed)
            statusProgress = findViewById(R.id.status_progress)
        }
        refreshStatus()
        // Update banner; tapping it shows the pending update, if any.
        val banner = layoutInflater.inflate(R.layout.item_update_banner, content, false)
            .apply {
                // Does nothing when `getUpdate` returns null.
                setOnClickListener { getUpdate()?.let { showUpdate(it) } }
            }
        content.addView(banner)
        setUpdateBanner(banner)
        label(R.string.home_settings)
        // The order of this list is the order of the cards on screen.
        listOf(
            Category.APPS, Category.DRIVING,
            Category.NOTIFICATIONS, Category.SCREEN, Category.SYSTEM, Category.CUSTOM,
            Category.ABOUT
        ).forEach { categoryItem(it) }
        // Check for updates only on a fresh start, not after recreation.
        checkForUpdates(savedInstanceState == null)
    }

    private fun categoryItem(category: Category) {
        val card = layoutInflater.inflate(R.layout.item_category, content, false)
        bind(card, category)
        // Full width and wrapped height, with 8dp of space above each card.
        content.addView(card, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 8.dp })
    }

    private fun bind(card: View, category: Category) {
        card.findViewById<android.widget.ImageView>(R.id.icon).apply {
            setImageResource(category.icon)
            // The icon tint and tile color are category theme attributes, resolved against the
            // card's theme.
            imageTintList = ColorStateList.valueOf(MaterialColors.getColor(card, category.onContainer))
        }
        card.findViewById<com.google.android.material.card.MaterialCardView>(R.id.tile)
            .setCardBackgroundColor(MaterialColors.getColor(card, category.container))
        card.findViewById<TextView>(R.id.title).setText(category.title)
        card.findViewById<TextView>(R.id.summary).setText(category.summary)
        card.findViewById<TextView>(R.id.count).text = count(category)
        card.setOnClickListener {
            // Passes the enum constant's name, so the receiver must look the category up by that
            // exact name.
            startActivity(Intent(this, CategoryActivity::class.java)
                .putExtra("category", category.name))
        }
    }

    /**
     * ABOUT shows the installed version. Other categories show their settings count, used both to
     * pick the plural form and as the format argument. For example, 1 picks the "one" form with 1
     * filled in.
     */
    private fun count(category: Category): String = when (category) {
        Category.ABOUT -> getString(R.string.version_title, Updates.installedVersion(this))
        else -> resources.getQuantityString(
            R.plurals.settings_count, category.settings, category.settings
        )
    }

    /**
     * Counts hook states from the last status report. Without a report the
     * tiles show a dash and the summary says it is still waiting.
     */
    private fun refreshStatus() {
        val report = AppState.status(this)
        val onHero = MaterialColors.getColor(statusSummary, com.google.android.material.R.attr.colorOnPrimaryContainer)
        // Resets alpha, colors and the progress bar, because an earlier report may have left error
        // colors or a visible bar.
        if (report == null) {
            for (tile in listOf(statusReady, statusOff, statusFailed)) {
                tile.text = "—"
                tile.alpha = 0.55f
            }
            statusFailed.setTextColor(onHero)
            statusSummary.setTextColor(onHero)
            statusSummary.setText(R.string.hook_status_waiting)
            statusProgress.visibility = View.GONE
            return
        }
        var ready = 0; var off = 0; var failed = 0
        // With no "hooks" array all counts stay 0. States other than the three listed are not
        // counted.
        report.optJSONArray("hooks")?.let { a ->
            for (i in 0 until a.length()) {
                when (a.getJSONObject(i).optString("state")) {
                    "ready" -> ready++
                    "off" -> off++
                    "failed" -> failed++
                }
            }
        }
        statusReady.text = ready.toString()
        statusOff.text = off.toString()
        statusFailed.text = failed.toString()
        statusReady.alpha = 1f
        // Zero counts are dimmed to 0.55; the ready tile stays at full alpha whenever a report
        // exists.
        statusOff.alpha = if (off > 0) 1f else 0.55f
        statusFailed.alpha = if (failed > 0) 1f else 0.55f
        statusFailed.setTextColor(
            if (failed > 0) MaterialColors.getColor(statusFailed, androidx.appcompat.R.attr.colorError) else onHero
        )
        statusSummary.setTextColor(
            if (failed > 0) MaterialColors.getColor(statusSummary, androidx.appcompat.R.attr.colorError) else onHero
        )
        // Failures outrank off hooks, which outrank ready ones. Example: 5 ready, 2 off and 0
        // failed gives the no-failures message with 2. All zeros fall back to the waiting text.
        statusSummary.text = when {
            failed > 0 -> resources.getQuantityString(R.plurals.hook_status_attention, failed, failed)
            off > 0 -> getString(R.string.hook_status_no_failures, off)
            ready > 0 -> getString(R.string.hook_status_all_good)
            else -> getString(R.string.hook_status_waiting)
        }
        val total = ready + off + failed
        // The bar fills the ready share of all counted hooks. Example: 5 ready out of 7 fills 5/7,
        // tinted with the error color if any hook failed.
        statusProgress.visibility = if (total > 0) View.VISIBLE else View.GONE
        if (total > 0) {
            statusProgress.max = total
            statusProgress.setProgressCompat(ready, true)
            statusProgress.setIndicatorColor(
                MaterialColors.getColor(
                    statusProgress,
                    if (failed > 0) androidx.appcompat.R.attr.colorError
                    else androidx.appcompat.R.attr.colorPrimary
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Skipped when `onCreate` redirected to the welcome screen and never built the status
        // views.
        if (::statusRow.isInitialized) refreshStatus()
    }
}
