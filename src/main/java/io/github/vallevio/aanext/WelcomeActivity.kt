/*
 * Runs three setup checks and shows each result as a status line in one card: root access, the
 * module framework, and whether the module has reported in. Each background check first marks its
 * row as checking, does its blocking work on a single-thread executor, then posts the result back
 * with runOnUiThread. Because the executor has one thread, the root check, the framework refresh
 * and the car-app poll run strictly one after another, in the order they were queued. The rooted
 * flag is written only on the UI thread and decides whether tapping the car row may force-stop and
 * re-check. The done button records welcome_done and moves on to SettingsActivity.
 */
package io.github.vallevio.aanext

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.Executors

/**
 * First-run screen. Shows, top to bottom, root, the detected module
 * framework and whether Android Auto is picking the module up.
 *
 * It re-checks Android Auto whenever it comes back to the foreground.
 */
class WelcomeActivity : AppCompatActivity() {

    /**
     * With only one thread, a slow check delays every check queued after it; the car poll alone
     * can block for up to REPORT_WAIT_MS.
     */
    private val background = Executors.newSingleThreadExecutor()
    private lateinit var state: SharedPreferences
    private lateinit var root: View
    private lateinit var xposed: View
    private lateinit var androidAuto: View
    /**
     * Stays false until the root check succeeds. It is read by the car row's click handler.
     */
    private var rooted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        state = getSharedPreferences("state", MODE_PRIVATE)

        // Keep the content clear of both system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.content)) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only top and bottom padding change, so any horizontal padding from the layout is
            // kept. Returning the insets unconsumed still lets child views see them. At density
            // 3.0, 24.dp is 72 px.
            view.updatePadding(top = bars.top + 24.dp, bottom = bars.bottom + 24.dp)
            insets
        }

        // Everything this screen checks, grouped in one card like the rest
        // of the app. All three rows share the same plumbing; only the label
        // and the action differ.
        val header = layoutInflater.inflate(R.layout.item_section, findViewById(R.id.checks), false)
        header.findViewById<TextView>(R.id.header).setText(R.string.welcome_checks)
        // Clip to the card's outline so the corners stay rounded.
        header.findViewById<MaterialCardView>(R.id.card).clipToOutline = true
        // The header was inflated with attachToRoot false, so it is added explicitly here. Its
        // rows container then receives the three check rows in order.
        findViewById<LinearLayout>(R.id.checks).addView(header)
        val rows = header.findViewById<LinearLayout>(R.id.rows)

        root = rows.check(R.drawable.ic_terminal, R.string.check_root, R.string.check_root_summary) {
            checkRoot()
        }
        xposed = rows.check(R.drawable.ic_extension, R.string.check_xposed, R.string.check_xposed_summary) {
            explainFramework()
        }
        // The title string takes the framework name as an argument. refreshFramework() replaces
        // this first name once root is granted.
        xposed.findViewById<TextView>(R.id.title).text = getString(R.string.check_xposed, Framework.name(this))
        androidAuto = rows.check(R.drawable.ic_directions_car, R.string.check_android_auto, R.string.check_android_auto_summary) {
            // rooted is still false while the first root check is running, so an early tap shows
            // the failure toast.
            if (rooted) {
                checkAndroidAuto(restart = true)
            } else {
                Toast.makeText(this, R.string.restart_aa_failed, Toast.LENGTH_LONG).show()
            }
        }

        findViewById<View>(R.id.done).setOnClickListener {
            // apply() writes asynchronously. finish() removes this screen, so Back from settings
            // does not return here.
            state.edit().putBoolean("welcome_done", true).apply()
            startActivity(Intent(this, SettingsActivity::class.java))
            finish()
        }

        // onResume() follows and queues the car check behind this root check on the same thread.
        checkRoot()
    }

    /** Re-run the checks when the user comes back from Home / Settings. */
    override fun onResume() {
        super.onResume()
        // The framework row needs no background work. It shows enabled if Prefs.open returns
        // non-null or AppState.reported is true.
        status(
            xposed,
            Prefs.open(this) != null || AppState.reported(this),
            R.string.status_enabled,
            R.string.status_not_enabled,
        )
        checkAndroidAuto(restart = false)
    }

    override fun onDestroy() {
        background.shutdown()
        super.onDestroy()
    }

    /**
     * Inflates a row without attaching it, fills in the icon, title and summary, wires the click,
     * and appends the row to this LinearLayout. The row is returned so its status view can be
     * updated later.
     */
    private fun LinearLayout.check(
        icon: Int,
        title: Int,
        summary: Int,
        onClick: () -> Unit,
    ): View = layoutInflater.inflate(R.layout.item_setting, this, false).also {
        it.findViewById<ImageView>(R.id.icon).setImageResource(icon)
        it.findViewById<TextView>(R.id.title).setText(title)
        it.findViewById<TextView>(R.id.summary).setText(summary)
        it.setOnClickListener { onClick() }
        addView(it)
    }

    private fun checkRoot() {
        // Passing null shows the checking state until the background result arrives.
        status(root, null)
        background.execute {
            // Blocks the executor thread. A true result is taken to mean root was granted.
            val granted = runAsRoot("id")
            runOnUiThread {
                rooted = granted
                status(root, granted, R.string.status_granted, R.string.status_allow_root)
                // Queued only after success, so the refresh runs behind any car check that is
                // already waiting, and only while the activity lives: onDestroy shuts the executor.
                if (granted && !isDestroyed) refreshFramework()
            }
        }
    }

    /** With root available the framework can be named more precisely. */
    private fun refreshFramework() {
        background.execute {
            val name = Framework.name(this, true)
            runOnUiThread {
                xposed.findViewById<TextView>(R.id.title).text = getString(R.string.check_xposed, name)
            }
        }
    }

    private fun checkAndroidAuto(restart: Boolean) {
        status(androidAuto, null)
        background.execute {
            // Only the tap path force-stops the package named in the command; onResume just polls
            // again.
            if (restart) runAsRoot("am force-stop com.google.android.projection.gearhead")
            // Touch the car connection provider; any failure is ignored.
            runCatching { contentResolver.query(CAR_CONNECTION, null, null, null, null)?.close() }
            // Give the module some time to report in.
            val deadline = SystemClock.elapsedRealtime() + REPORT_WAIT_MS
            // Polls every 250 ms for up to 6 s, so there are about 24 checks at most. The wait
            // ends as soon as loaded() turns true.
            while (!loaded() && SystemClock.elapsedRealtime() < deadline) Thread.sleep(250)
            // Checked once more after the loop, so a report that arrives during the last sleep
            // still counts.
            val loaded = loaded()
            runOnUiThread {
                status(androidAuto, loaded, R.string.status_working, R.string.status_restart_aa)
            }
        }
    }

    private fun loaded(): Boolean = AppState.reported(this)

    private fun explainFramework() {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.framework_help_title, Framework.name(this)))
            .setMessage(R.string.framework_help_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** null = still checking, true = good, false = needs attention. */
    private fun status(row: View, ok: Boolean?, good: Int = 0, bad: Int = 0) {
        val summary = row.findViewById<TextView>(R.id.status)
        // The status view becomes visible the first time any state is shown.
        summary.visibility = View.VISIBLE
        // good and bad default to 0 and are read only in the true and false branches, so callers
        // that pass null may omit them.
        when (ok) {
            null -> {
                summary.setText(R.string.status_checking)
                // Theme attributes are resolved against the view's context, so the colors follow
                // the current theme.
                summary.setTextColor(
                    MaterialColors.getColor(summary, com.google.android.material.R.attr.colorOnSurfaceVariant)
                )
            }

            true -> {
                summary.setText(good)
                summary.setTextColor(getColor(R.color.status_ok))
            }

            false -> {
                summary.setText(bad)
                summary.setTextColor(MaterialColors.getColor(summary, androidx.appcompat.R.attr.colorError))
            }
        }
    }

    /**
     * Truncates toward zero: 24 at density 2.75 gives 66.0, which becomes 66.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    private companion object {
        // The upper bound for the poll in checkAndroidAuto.
        const val REPORT_WAIT_MS = 6_000L
        // Queried only for its side effect. Any cursor returned is closed without being read.
        val CAR_CONNECTION: Uri = Uri.parse("content://androidx.car.app.connection")
    }
}
