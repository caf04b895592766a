package io.github.vallevio.aanext

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

import androidx.activity.enableEdgeToEdge

import com.google.android.material.appbar.MaterialToolbar

import io.github.vallevio.aanext.headunit.HeadUnitActivity

/**
 * One settings category per screen. The rows come from [SettingsScreen]'s row builders; a
 * category only decides *which* rows it offers to which section.
 *
 * The category arrives by name in the "category" intent extra.
 */
class CategoryActivity : SettingsScreen() {

    /**
     * Resolved once in onCreate from the "category" extra; onResume checks isInitialized before
     * reading it, so it never touches the property unset.
     */
    private lateinit var category: Category
    private lateinit var toolbar: MaterialToolbar
    /**
     * Only system() assigns this, so it stays null on every other category and updateFlags then
     * changes nothing.
     */
    private var flagsSummary: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is switched on before super.onCreate and before any content view is set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The category is read first because everything below uses its fields: the row colours,
        // the toolbar title, the header text and which builder runs.
        category = Category.from(intent.getStringExtra("category"))

        // Both row settings come from the category and are applied before any section or row is
        // built further down.
        rowContainer = category.container
        rowOnContainer = category.onContainer
        setContentView(R.layout.activity_category)
        // prepare runs after setContentView, so the ids it receives belong to the inflated
        // activity_category layout.
        prepare(R.id.content, R.id.actions)
        toolbar = findViewById(R.id.toolbar)
        // The navigation icon closes this screen.
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.title = getString(category.title)

        // The header is added before the category's sections, so the description always sits above
        // the rows; the when covers all seven categories with one builder each.
        header()
        when (category) {
            Category.DRIVING -> driving()
            Category.APPS -> apps()
            Category.NOTIFICATIONS -> notifications()
            Category.SCREEN -> screen()
            Category.SYSTEM -> system()
            Category.CUSTOM -> custom()
            Category.ABOUT -> about()
        }

        if (category == Category.ABOUT) {
            // About checks for updates as soon as it opens.
            checkForUpdates(false)
        }
    }

    /** The pane description, before any rows. */
    private fun header() {
        // The header is inflated against content with attachToRoot false, so it gets layout params
        // for that parent and is then attached explicitly by addView.
        val intro = layoutInflater.inflate(R.layout.item_category_header, content, false)
        intro.findViewById<TextView>(R.id.summary).setText(category.body)
        content.addView(intro)
    }

    private fun driving() {
        // Each section block passes its receiver as this to the row builders, which is how rows
        // end up inside that section.
        section(R.string.group_driver_access) {
            toggle(this, "no_lockouts", R.drawable.ic_local_parking,
                R.string.no_lockouts, R.string.no_lockouts_summary)
        }
    }

    private fun apps() {
        section(R.string.group_phone_apps) {
            toggle(this, "any_app_launcher", R.drawable.ic_apps,
                R.string.any_app_launcher, R.string.any_app_launcher_summary)
            appSize(this)
            pinnedApps(this)
        }
        section(R.string.group_launcher) {
            toggle(this, "start_on_launcher", R.drawable.ic_home,
                R.string.start_on_launcher, R.string.start_on_launcher_summary)
            toggle(this, "recents", R.drawable.ic_recents,
                R.string.recents, R.string.recents_summary)
        }
        section(R.string.group_compatibility) {
            toggle(this, "any_car_app", R.drawable.ic_install_mobile,
                R.string.any_car_app, R.string.any_car_app_summary)
            toggle(this, "no_forced_apps", R.drawable.ic_block,
                R.string.no_forced_apps, R.string.no_forced_apps_summary)
            toggle(this, "hide_news_weather", R.drawable.ic_visibility_off,
                R.string.hide_news_weather, R.string.hide_news_weather_summary)
        }
        section(R.string.group_defaults) {
            // The picker options come from navApps() and mediaApps() at the moment the screen is
            // built.
            picker(this, "default_nav", R.drawable.ic_navigation, R.string.default_nav, navApps())
            picker(this, "default_media", R.drawable.ic_music_note, R.string.default_media, mediaApps())
        }
    }

    private fun notifications() {
        section(R.string.group_alerts) {
            toggle(this, "mute_notifications", R.drawable.ic_notifications_off,
                R.string.mute_notifications, R.string.mute_notifications_summary)
        }
        section(R.string.group_on_screen) {
            notificationTimeout(this)
        }
    }

    private fun screen() {
        section(R.string.group_phone_screen) {
            // A plain row takes no summary id, so the summary text and the click action are set on
            // the returned view by hand.
            val mirror = row(this, R.drawable.ic_smartphone, R.string.phone_screen)
            mirror.findViewById<TextView>(R.id.summary).setText(R.string.phone_screen_summary)
            mirror.setOnClickListener {
                open(Intent(this@CategoryActivity, HeadUnitActivity::class.java))
            }
        }
        section(R.string.group_performance) {
            toggle(this, "lighter", R.drawable.ic_speed,
                R.string.lighter, R.string.lighter_summary)
            resolution(this)
        }
    }

    private fun system() {
        section(R.string.group_privacy) {
            toggle(this, "no_telemetry", R.drawable.ic_shield,
                R.string.no_telemetry, R.string.no_telemetry_summary)
        }
        section(R.string.group_microg) {
            // The trailing lambda runs checkMicroG(true) from the toggle, and the status view
            // inside the returned row is handed to setMicrogStatus.
            val info = toggle(this, "microg", R.drawable.ic_admin_panel_settings,
                R.string.microg, R.string.microg_summary) { checkMicroG(true) }
            setMicrogStatus(info.findViewById(R.id.status))
        }
        section(R.string.group_advanced) {
            val flags = row(this, R.drawable.ic_flag, R.string.flags_hint)
            flagsSummary = flags.findViewById(R.id.summary)
            flags.setOnClickListener { open(Intent(this@CategoryActivity, FlagsActivity::class.java)) }
        }
        // This runs after the advanced section is built, so flagsSummary is already assigned when
        // the count is written.
        updateFlags()
    }

    private fun updateFlags() {
        // A missing or null "flags" preference is treated as an empty string before counting. With
        // a count of 0 the text is flags_none; with 3, flags_count is chosen for quantity 3 and 3
        // is also passed as its format argument.
        val n = FlagOverrides.count(prefs.getString("flags", "") ?: "")
        flagsSummary?.text = if (n == 0) getString(R.string.flags_none)
            else resources.getQuantityString(R.plurals.flags_count, n, n)
    }

    private fun custom() {
        section(R.string.group_prototype) {
            toggle(this, "custom_tile", R.drawable.ic_web,
                R.string.custom_tile, R.string.custom_tile_summary)
            // The URL field has no summary (null), unlike the toggle above it.
            field(this, "custom_tile_url", R.drawable.ic_link,
                R.string.custom_tile_url, null, false)
        }
    }

    private fun about() {
        section(R.string.group_app) {
            versionRow(this)
            val credit = row(this, R.drawable.ic_link, R.string.credit_aa_mods)
            credit.findViewById<TextView>(R.id.summary).setText(R.string.credit_aa_mods_summary)
            credit.setOnClickListener {
                open(Intent(Intent.ACTION_VIEW, Uri.parse("https://credits.example/mods")))
            }
            val coffee = row(this, R.drawable.ic_coffee, R.string.buy_me_a_coffee)
            coffee.findViewById<TextView>(R.id.summary).setText(R.string.buy_me_a_coffee_summary)
            coffee.setOnClickListener {
                open(Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/author")))
            }
        }
        section(R.string.group_module) {
            // This row opens StatusActivity directly with startActivity, where the other rows use
            // open.
            val status = row(this, R.drawable.ic_extension, R.string.hook_status)
            status.findViewById<TextView>(R.id.summary).setText(R.string.about_status_summary)
            status.setOnClickListener {
                startActivity(Intent(this@CategoryActivity, StatusActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refresh the microG status and the flag count when coming back to this screen.
        if (::category.isInitialized && category == Category.SYSTEM) {
            checkMicroG(false)
            // The flags row leaves this screen for FlagsActivity, and onResume runs on return, so
            // the stored flags string is counted again here.
            updateFlags()
        }
    }
}
