package io.github.vallevio.aanext

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** Keeps the module's last status report, which reaches the app as a broadcast. */
object AppState {
    const val ACTION_REPORT = "io.github.vallevio.aanext.REPORT"
    const val EXTRA_REPORT = "report"

    private fun state(context: Context) = context.getSharedPreferences("state", Context.MODE_PRIVATE)

    fun reported(context: Context): Boolean = state(context).contains(EXTRA_REPORT)

    fun status(context: Context): JSONObject? =
        state(context).getString(EXTRA_REPORT, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Registered in the manifest: stores the report that Entry sends. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val report = intent.getStringExtra(EXTRA_REPORT) ?: return
            state(context).edit().putString(EXTRA_REPORT, report).apply()
        }
    }
}
