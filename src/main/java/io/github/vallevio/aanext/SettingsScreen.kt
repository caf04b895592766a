/*
 * Holds option lists and constants used by the settings, plus helpers that apply a change by
 * restarting Android Auto as root. `applyNow` first asks the car connection content provider
 * whether a car is connected, and defers if so. Otherwise it calls `restartAndroidAutoProcesses`,
 * which force-stops the package and then starts its startup service again.
 */
package io.github.vallevio.aanext

import android.content.Context
import android.net.Uri

private const val APPLY_DELAY_MS = 1000L

private const val CAR_CONNECTION = "content://androidx.car.app.connection"

private const val CAR_CONNECTION_STATE = "CarConnectionState"

private const val GEARHEAD = "com.google.android.projection.gearhead"

private const val CAR_STARTUP = "$GEARHEAD/com.google.android.apps.auto.carservice.service.impl.GearheadCarStartupService"

private const val MICROG_DOWNLOAD = "https://github.com/MorpheApp/MicroG-RE/releases/latest"

private const val SYSTEM_ACCESS_PROBE = "android.permission.ADD_TRUSTED_DISPLAY"

internal val APP_SCALES = listOf(70, 80, 90, 100, 115, 130, 150)

internal val RESOLUTIONS = listOf("", "720p", "480p")

internal val NOTIFICATION_TIMEOUTS = listOf(4000, 8000, 15000, 30000)

internal val MICROG_LOCATION = listOf(
    "android.permission.ACCESS_FINE_LOCATION",
    "android.permission.ACCESS_BACKGROUND_LOCATION"
)

/**
 * Restarts Android Auto so a change takes effect, unless a car is connected.
 * Returns the message to show, or 0 when the restart went through.
 */
internal fun applyNow(context: Context): Int {
    // Any exception, a null cursor or an empty cursor counts as not connected. A non-zero value in
    // the first column counts as connected.
    val driving = runCatching {
        context.contentResolver.query(
            Uri.parse(CAR_CONNECTION), arrayOf(CAR_CONNECTION_STATE), null, null, null
        )?.use { cursor ->
            cursor.moveToFirst() && cursor.getInt(0) != 0 // CONNECTION_TYPE_NOT_CONNECTED
        } ?: false
    }.getOrDefault(false)
    if (driving) return R.string.settings_apply_later

    // 0 is the success value, so callers treat any non-zero result as a string resource to show.
    return if (!restartAndroidAutoProcesses()) R.string.restart_aa_failed else 0
}

internal fun restartAndroidAutoProcesses(): Boolean {
    // If the force-stop fails, the relaunch is not attempted and false is returned.
    if (!runAsRoot("am force-stop $GEARHEAD")) return false

    // Relaunch Android Auto's startup service; its result is not checked.
    runAsRoot("am startservice -n $CAR_STARTUP")
    return true
}
