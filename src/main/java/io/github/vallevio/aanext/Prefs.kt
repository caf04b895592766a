package io.github.vallevio.aanext

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/** The module's settings, shared with Android Auto's process through the module framework. */
object Prefs {
    const val NAME = "settings"

    /**
     * False once the platform refused the world-readable mode. It checks the mode only when it first
     * opens the file, so after the private fallback is open the refusal would not be seen again.
     */
    private var readable = true

    /** Null when the framework does not make the file readable (the module is not active). */
    @SuppressLint("WorldReadableFiles")
    @Suppress("DEPRECATION")
    fun open(context: Context): SharedPreferences? = if (!readable) null else
        runCatching { context.getSharedPreferences(NAME, Context.MODE_WORLD_READABLE) }.getOrNull()
            .also { readable = it != null }
}
