/*
 * Runs inside Android Auto's process when the module framework loads it, and reads the module's
 * shared settings there. It turns each known setting key into a report entry that is "ready" when
 * the setting is on and "off" otherwise. It then broadcasts that report as JSON to the module's
 * own app, where AppState stores it for the status screens. A Dex object is opened from the
 * package's apk and cache folder and is closed once the report has been sent.
 */
package io.github.vallevio.aanext

import android.content.Context
import android.content.Intent
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XSharedPreferences
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The class the Xposed framework loads in Android Auto's process (listed in assets/xposed_init). */
class Entry : IXposedHookLoadPackage {
    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        // Every other package the framework loads is ignored, so the report is built only for
        // Android Auto.
        if (lpparam.packageName != GEARHEAD) return
        // Reads the file Prefs opens world-readable; a missing key reads as false, so its entry
        // reports "off".
        val prefs = XSharedPreferences(BuildConfig.APPLICATION_ID, Prefs.NAME)
        val hooks = JSONArray()
        // Entries keep the order of SETTINGS, and StatusActivity lists them within each group in
        // that order.
        SETTINGS.forEach { key ->
            hooks.put(JSONObject().put("name", key).put("state", if (prefs.getBoolean(key, false)) "ready" else "off"))
        }
        val info = lpparam.appInfo
        // Either path is null when appInfo or its field is null.
        val dex = Dex(info?.sourceDir?.let(::File), info?.dataDir?.let { File(it, "cache") }, lpparam.classLoader)
        // The finally block closes dex even when building or sending the report throws.
        try {
            report(JSONObject().put("hooks", hooks).toString())
        } finally {
            dex.close()
        }
    }

    /** Sends the report to the app, where AppState keeps it. */
    private fun report(json: String) {
        // currentApplication is called by reflection. If it returns null, the cast fails inside
        // runCatching, so a null result and a reflection failure both end in the log line and no
        // broadcast.
        val context = runCatching {
            val thread = XposedHelpers.callStaticMethod(
                XposedHelpers.findClass("android.app.ActivityThread", null), "currentApplication")
            thread as Context
        }.getOrNull() ?: return XposedBridge.log("AANext: no context to report from")
        // setPackage limits the broadcast to the module's app, where AppState.Receiver stores the
        // extra.
        context.sendBroadcast(Intent(AppState.ACTION_REPORT)
            .setPackage(BuildConfig.APPLICATION_ID)
            .putExtra(AppState.EXTRA_REPORT, json))
    }

    private companion object {
        const val GEARHEAD = "com.google.android.projection.gearhead"
        /**
         * These are the preference keys whose boolean values make up the report.
         */
        val SETTINGS = listOf(
            "no_lockouts", "any_app_launcher", "start_on_launcher", "recents", "any_car_app",
            "no_forced_apps", "hide_news_weather", "mute_notifications", "lighter", "no_telemetry",
            "microg", "custom_tile",
        )
    }
}
