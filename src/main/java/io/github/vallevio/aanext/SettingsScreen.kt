/*
 * Holds option lists and constants used by the settings, plus helpers that apply a change by
 * restarting Android Auto as root. `applyNow` first asks the car connection content provider
 * whether a car is connected, and defers if so. Otherwise it calls `restartAndroidAutoProcesses`,
 * which force-stops the package and then starts its startup service again.
 */
package io.github.vallevio.aanext

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.Executors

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

/** microG's package, as its own documentation names it. */
private const val MICROG = "com.google.android.gms"

/** The screens built of settings rows: home, categories and flags. */
open class SettingsScreen : AppCompatActivity() {
    protected lateinit var content: LinearLayout
    protected lateinit var prefs: SharedPreferences
    /** Theme attributes that colour the rows' icon tiles. */
    protected var rowContainer = com.google.android.material.R.attr.colorPrimaryContainer
    protected var rowOnContainer = com.google.android.material.R.attr.colorOnPrimaryContainer
    private val background = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var update: Updates.Release? = null
    private var banner: View? = null
    private var microgStatus: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs.open(this) ?: getSharedPreferences(Prefs.NAME, MODE_PRIVATE)
    }

    protected fun prepare(contentId: Int, actionsId: Int) {
        content = findViewById(contentId)
        findViewById<View>(actionsId)
    }

    protected val Int.dp: Int get() = (this * resources.displayMetrics.density).toInt()

    protected fun open(intent: Intent) {
        runCatching { startActivity(intent) }
            .onFailure { Toast.makeText(this, R.string.open_auto_failed, Toast.LENGTH_SHORT).show() }
    }

    protected fun label(res: Int) {
        val view = layoutInflater.inflate(R.layout.item_label, content, false) as TextView
        view.setText(res)
        content.addView(view)
    }

    protected fun section(title: Int, build: LinearLayout.() -> Unit) {
        val view = layoutInflater.inflate(R.layout.item_section, content, false)
        view.findViewById<TextView>(R.id.header).setText(title)
        view.findViewById<MaterialCardView>(R.id.card).clipToOutline = true
        content.addView(view)
        view.findViewById<LinearLayout>(R.id.rows).build()
    }

    protected fun row(parent: ViewGroup, icon: Int, title: Int): View {
        val view = layoutInflater.inflate(R.layout.item_setting, parent, false)
        tile(view, icon)
        view.findViewById<TextView>(R.id.title).setText(title)
        parent.addView(view)
        return view
    }

    @JvmName("rowIn")
    protected fun ViewGroup.row(icon: Int, title: Int) = row(this, icon, title)

    private fun tile(view: View, icon: Int) {
        view.findViewById<ImageView>(R.id.icon).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(MaterialColors.getColor(view, rowOnContainer))
        }
        view.findViewById<MaterialCardView>(R.id.tile)
            .setCardBackgroundColor(MaterialColors.getColor(view, rowContainer))
    }

    /** Stores a change and applies it by restarting Android Auto, off the main thread. */
    private fun store(edit: SharedPreferences.Editor.() -> Unit) {
        prefs.edit().apply(edit).apply()
        main.postDelayed({
            background.execute {
                val message = applyNow(this)
                if (message != 0) runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
            }
        }, APPLY_DELAY_MS)
    }

    protected fun toggle(
        parent: ViewGroup, key: String, icon: Int, title: Int, summary: Int,
        onChange: ((Boolean) -> Unit)? = null,
    ): View {
        val view = row(parent, icon, title)
        view.findViewById<TextView>(R.id.summary).setText(summary)
        val switch = view.findViewById<MaterialSwitch>(R.id.toggle)
        switch.visibility = View.VISIBLE
        switch.isChecked = prefs.getBoolean(key, false)
        switch.setOnCheckedChangeListener { _, checked ->
            store { putBoolean(key, checked) }
            onChange?.invoke(checked)
        }
        view.setOnClickListener { switch.toggle() }
        return view
    }

    /** A row whose tap picks one of [options] (stored value to label); the summary shows the pick. */
    protected fun picker(parent: ViewGroup, key: String, icon: Int, title: Int, options: List<Pair<String, String>>): View {
        val view = row(parent, icon, title)
        val summary = view.findViewById<TextView>(R.id.summary)
        fun show() {
            val value = prefs.getString(key, "") ?: ""
            summary.text = options.firstOrNull { it.first == value }?.second ?: options.firstOrNull()?.second
        }
        show()
        view.setOnClickListener {
            val current = options.indexOfFirst { it.first == prefs.getString(key, "") }
            MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setSingleChoiceItems(options.map { it.second }.toTypedArray(), current) { dialog, which ->
                    store { putString(key, options[which].first) }
                    show()
                    dialog.dismiss()
                }
                .show()
        }
        return view
    }

    protected fun appSize(parent: ViewGroup) = picker(parent, "app_scale", R.drawable.ic_zoom_in, R.string.phone_app_size,
        APP_SCALES.map { it.toString() to if (it == 100) getString(R.string.phone_app_size_default) else "$it%" })
            .also { if (!prefs.contains("app_scale")) it.findViewById<TextView>(R.id.summary).setText(R.string.phone_app_size_default) }

    protected fun notificationTimeout(parent: ViewGroup) = picker(parent, "notification_timeout",
        R.drawable.ic_notifications_off, R.string.notification_timeout,
        listOf("" to getString(R.string.notification_timeout_default)) +
            NOTIFICATION_TIMEOUTS.map { it.toString() to getString(R.string.notification_timeout_seconds, it / 1000) })

    protected fun resolution(parent: ViewGroup) = picker(parent, "resolution", R.drawable.ic_high_quality,
        R.string.video_resolution,
        RESOLUTIONS.map { it to if (it.isEmpty()) getString(R.string.video_resolution_car) else it })

    private fun appsFor(intent: Intent): List<Pair<String, String>> =
        listOf("" to getString(R.string.android_auto_choice)) +
            packageManager.queryIntentActivities(intent, 0)
                .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
                .distinctBy { it.first }.sortedBy { it.second.lowercase() }

    protected fun navApps() = appsFor(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=0,0")))

    protected fun mediaApps() = appsFor(Intent("android.media.browse.MediaBrowserService"))
        .let { it + appsFor(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC)).drop(1) }
        .distinctBy { it.first }

    /** A text setting, stored when its editor is done or loses focus. */
    protected fun field(parent: ViewGroup, key: String, icon: Int, title: Int, summary: Int?, numeric: Boolean): View {
        val view = layoutInflater.inflate(R.layout.item_field, parent, false)
        tile(view, icon)
        val layout = view.findViewById<TextInputLayout>(R.id.title)
        layout.hint = getString(title)
        summary?.let { layout.helperText = getString(it) }
        val input = view.findViewById<EditText>(R.id.input)
        if (numeric) input.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        input.setText(prefs.getString(key, ""))
        fun save() {
            val text = input.text.toString().trim()
            if (text != prefs.getString(key, "")) store { putString(key, text) }
        }
        input.setOnEditorActionListener { _, _, _ -> save(); false }
        input.setOnFocusChangeListener { _, focused -> if (!focused) save() }
        parent.addView(view)
        return view
    }

    /** The pinned apps, chosen in a dialog with a search over the launchable apps. */
    protected fun pinnedApps(parent: ViewGroup): View {
        val view = row(parent, R.drawable.ic_push_pin, R.string.pinned_apps)
        val summary = view.findViewById<TextView>(R.id.summary)
        fun show(pinned: Set<String>) {
            summary.text = if (pinned.isEmpty()) getString(R.string.pinned_apps_none) else
                pinned.joinToString { pkg -> runCatching { packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg) }
        }
        show(prefs.getStringSet("pinned_apps", emptySet())!!)
        view.setOnClickListener {
            val chosen = prefs.getStringSet("pinned_apps", emptySet())!!.toMutableSet()
            val dialog = layoutInflater.inflate(R.layout.dialog_pinned_apps, null)
            val list = dialog.findViewById<LinearLayout>(R.id.apps)
            val empty = dialog.findViewById<TextView>(R.id.empty)
            val apps = packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .distinctBy { it.activityInfo.packageName }
                .map { it to it.loadLabel(packageManager).toString() }.sortedBy { it.second.lowercase() }
            fun render(query: String) {
                list.removeAllViews()
                apps.filter { query.isBlank() || it.second.contains(query.trim(), true) ||
                    it.first.activityInfo.packageName.contains(query.trim(), true) }.forEach { (info, name) ->
                    val pkg = info.activityInfo.packageName
                    val item = layoutInflater.inflate(R.layout.item_app_choice, list, false)
                    item.findViewById<ImageView>(R.id.app_icon).setImageDrawable(info.loadIcon(packageManager))
                    item.findViewById<TextView>(R.id.app_name).text = name
                    val check = item.findViewById<CheckBox>(R.id.app_check)
                    check.isChecked = pkg in chosen
                    item.setOnClickListener {
                        check.isChecked = !check.isChecked
                        if (check.isChecked) chosen += pkg else chosen -= pkg
                    }
                    list.addView(item)
                }
                empty.visibility = if (list.childCount == 0) View.VISIBLE else View.GONE
            }
            render("")
            dialog.findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun afterTextChanged(s: Editable?) = render(s?.toString().orEmpty())
            })
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.pinned_apps)
                .setView(dialog)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    store { putStringSet("pinned_apps", chosen.toSet()) }
                    show(chosen)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        return view
    }

    /** The installed version; a tap checks for updates again. */
    protected fun versionRow(parent: ViewGroup): View {
        val view = row(parent, R.drawable.ic_system_update, R.string.update_title)
        view.findViewById<TextView>(R.id.summary).text = getString(R.string.version_title, Updates.installedVersion(this))
        view.setOnClickListener { checkForUpdates(true) }
        return view
    }

    protected fun getUpdate(): Updates.Release? = update

    protected fun setUpdateBanner(view: View) {
        banner = view
        showBanner()
    }

    private fun showBanner() {
        val view = banner ?: return
        val release = update
        view.visibility = if (release != null) View.VISIBLE else View.GONE
        if (release != null) view.findViewById<TextView>(R.id.update_title).text =
            getString(R.string.update_available, release.version)
    }

    /** Looks for a newer release off the main thread; [tell] shows the outcome even when nothing is new. */
    protected fun checkForUpdates(tell: Boolean) {
        if (tell) Toast.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show()
        background.execute {
            val result = runCatching { Updates.latest() }
            runOnUiThread {
                result.onSuccess { release ->
                    val newer = Updates.isNewer(release.version, Updates.installedVersion(this))
                    update = release.takeIf { newer }
                    showBanner()
                    if (newer && tell) showUpdate(release)
                    else if (tell) Toast.makeText(this, R.string.update_latest, Toast.LENGTH_SHORT).show()
                }.onFailure {
                    if (tell) Toast.makeText(this, getString(R.string.update_error, it.message), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** The release's notes; the button downloads with progress and hands the APK to the installer. */
    protected fun showUpdate(release: Updates.Release) {
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.update_available, release.version))
            .setMessage(release.notes)
            .setPositiveButton(R.string.update_button, null)
            .setNegativeButton(R.string.later, null)
            .create()
        dialog.setOnShowListener {
            val button = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
            button.setOnClickListener {
                if (!Updates.canInstall(this)) {
                    Updates.askInstallPermission(this)
                    return@setOnClickListener
                }
                button.isEnabled = false
                background.execute {
                    val file = runCatching {
                        Updates.download(this, release) { done, total ->
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            runOnUiThread { dialog.setMessage(getString(R.string.update_downloading, percent)) }
                        }
                    }
                    runOnUiThread {
                        file.onSuccess {
                            dialog.dismiss()
                            runCatching { Updates.install(this, it) }.onFailure { error -> failed(error) }
                        }.onFailure {
                            button.isEnabled = true
                            failed(it)
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    private fun failed(error: Throwable) =
        Toast.makeText(this, getString(R.string.update_failed, error.message), Toast.LENGTH_LONG).show()

    protected fun setMicrogStatus(view: TextView) {
        microgStatus = view
        view.visibility = View.VISIBLE
    }

    /** Whether microG is installed, has system access and location; [interactive] shows what is missing. */
    protected fun checkMicroG(interactive: Boolean) {
        val installed = runCatching { packageManager.getPackageInfo(MICROG, 0) }.isSuccess
        val granted = { permission: String ->
            packageManager.checkPermission(permission, MICROG) == PackageManager.PERMISSION_GRANTED
        }
        val system = installed && granted(SYSTEM_ACCESS_PROBE)
        val location = installed && MICROG_LOCATION.all(granted)
        microgStatus?.setText(if (installed && system && location) R.string.microg_installed else R.string.microg_missing)
        if (!interactive) return
        when {
            !installed -> MaterialAlertDialogBuilder(this)
                .setTitle(R.string.microg_install_title).setMessage(R.string.microg_install_message)
                .setPositiveButton(R.string.microg_install_button) { _, _ ->
                    open(Intent(Intent.ACTION_VIEW, Uri.parse(MICROG_DOWNLOAD)))
                }
                .setNegativeButton(android.R.string.cancel, null).show()
            !system -> MaterialAlertDialogBuilder(this)
                .setTitle(R.string.microg_system_title).setMessage(R.string.microg_system_message)
                .setPositiveButton(android.R.string.ok, null).show()
            !location -> MaterialAlertDialogBuilder(this)
                .setTitle(R.string.microg_location_title).setMessage(R.string.microg_location_message)
                .setPositiveButton(R.string.microg_location_button) { _, _ ->
                    open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$MICROG")))
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
    }
}
