/*
 * Shows the last report AppState stored from Android Auto's process. Entries are listed under a
 * heading for each state, and a message is shown instead when there is no report. The restart
 * button runs restartAndroidAutoProcesses on one background thread and shows a toast only when
 * that call returns false.
 */
package io.github.vallevio.aanext

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import java.util.concurrent.Executors

/** The last module report's entries grouped ready / off / failed, and the restart action. */
class StatusActivity : AppCompatActivity() {
    /**
     * A single background thread runs the restarts, so repeated taps queue one after another and
     * never block the UI thread.
     */
    private val background = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        val content = findViewById<android.widget.LinearLayout>(R.id.content)
        // Each call adds one TextView to the end of content, so views appear in the order of the
        // calls below.
        fun text(value: String, appearance: Int) = content.addView(TextView(this).apply {
            text = value
            setTextAppearance(appearance)
            setPadding(0, 12, 0, 4)
        })
        // This is null when nothing was reported, the stored text is not valid JSON, or the report
        // has no "hooks" array.
        val hooks = AppState.status(this)?.optJSONArray("hooks")
        if (hooks == null) {
            text(getString(R.string.hook_status_no_report), com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
            text(getString(R.string.hook_status_no_report_body), com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
        } else {
            // Each element must be a JSON object, or getJSONObject throws.
            val entries = (0 until hooks.length()).map { hooks.getJSONObject(it) }
            // Groups always appear in this order: ready, off, failed. An entry with any other
            // state, such as "odd", is not listed.
            listOf(
                Triple("ready", R.string.hook_status_ready_group, R.string.hook_status_ready),
                Triple("off", R.string.hook_status_off_group, R.string.hook_status_off),
                Triple("failed", R.string.hook_status_failed_group, R.string.hook_status_failed),
            ).forEach { (state, group, label) ->
                val inGroup = entries.filter { it.optString("state") == state }
                // A group with no entries gets no heading.
                if (inGroup.isEmpty()) return@forEach
                text(getString(group), com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
                inGroup.forEach {
                    // Each row reads as "name · label"; an entry with no name shows an empty name
                    // before the dot.
                    text("${it.optString("name")} · ${getString(label)}",
                        com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
                }
            }
        }
        findViewById<android.view.View>(R.id.restart_action).setOnClickListener {
            background.execute {
                val restarted = restartAndroidAutoProcesses()
                // The toast must be shown on the UI thread, because the restart result arrives on
                // the background thread.
                if (!restarted) runOnUiThread {
                    Toast.makeText(this, R.string.restart_aa_failed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
