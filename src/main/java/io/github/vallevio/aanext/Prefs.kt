package io.github.vallevio.aanext

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/** The module's settings, shared with Android Auto's process through the module framework. */
object Prefs {
    const val NAME = "settings"

    /** Null when the framework does not make the file readable (the module is not active). */
    @SuppressLint("WorldReadableFiles")
    @Suppress("DEPRECATION")
    fun open(context: Context): SharedPreferences? =
        runCatching { context.getSharedPreferences(NAME, Context.MODE_WORLD_READABLE) }.getOrNull()
}
