/*
 * Lists the seven home-screen categories, each carrying the resource ids its card and screen draw
 * with: a drawable, three strings, two Material theme attributes for the card's colours, and the
 * number of settings the card counts. The constants' order is the order the code lists them.
 * `from` turns a stored or passed name back into a constant and never fails.
 */
package io.github.vallevio.aanext

import com.google.android.material.R as M

/** The home screen's categories, in the order the code lists them. */
enum class Category(
    val icon: Int,
    val title: Int,
    val summary: Int,
    val body: Int,
    val container: Int,
    val onContainer: Int,
    val settings: Int,
) {
    /**
     * The last argument is the settings count; for APPS it is 10, which the home card shows as "10
     * settings", and a count of 1 reads "1 setting".
     */
    APPS(R.drawable.ic_apps, R.string.category_apps, R.string.category_apps_summary,
        R.string.category_apps_body, M.attr.colorPrimaryContainer, M.attr.colorOnPrimaryContainer, 10),
    DRIVING(R.drawable.ic_directions_car, R.string.category_driving, R.string.category_driving_summary,
        R.string.category_driving_body, M.attr.colorSecondaryContainer, M.attr.colorOnSecondaryContainer, 1),
    NOTIFICATIONS(R.drawable.ic_notifications_off, R.string.category_notifications,
        R.string.category_notifications_summary, R.string.category_notifications_body,
        M.attr.colorTertiaryContainer, M.attr.colorOnTertiaryContainer, 2),
    /**
     * SCREEN and CUSTOM reuse the primary and tertiary colour pairs already given to APPS and
     * NOTIFICATIONS.
     */
    SCREEN(R.drawable.ic_smartphone, R.string.category_screen, R.string.category_screen_summary,
        R.string.category_screen_body, M.attr.colorPrimaryContainer, M.attr.colorOnPrimaryContainer, 2),
    SYSTEM(R.drawable.ic_shield, R.string.category_system, R.string.category_system_summary,
        R.string.category_system_body, M.attr.colorSecondaryContainer, M.attr.colorOnSecondaryContainer, 3),
    CUSTOM(R.drawable.ic_web, R.string.category_custom, R.string.category_custom_summary,
        R.string.category_custom_body, M.attr.colorTertiaryContainer, M.attr.colorOnTertiaryContainer, 2),
    /**
     * ABOUT uses the surface-variant colours and counts no settings.
     */
    ABOUT(R.drawable.ic_system_update, R.string.category_about, R.string.category_about_summary,
        R.string.category_about_body, M.attr.colorSurfaceVariant, M.attr.colorOnSurfaceVariant, 0);

    /**
     * The lookup is case-sensitive and matches only the exact constant name. For example "DRIVING"
     * gives DRIVING, while "driving", null or a name that no longer exists all fall back to APPS.
     */
    companion object {
        /** The category by its constant's name; APPS for a missing or unknown name. */
        fun from(name: String?): Category = values().firstOrNull { it.name == name } ?: APPS
    }
}
