package io.github.vallevio.aanext

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Helpers the screen tests share: the app, time passing on both clocks, views by their text. */
internal val app: Application get() = RuntimeEnvironment.getApplication()

internal val amLog = File("target/gearhead/am.log")

internal fun welcomeDone() =
    app.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putBoolean("welcome_done", true).commit()

/** Lets [ms] pass for the main looper and for background threads, or less once [until] holds. */
internal fun settle(ms: Long, until: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (until()) return
    }
}

internal fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

/** The nearest clickable view holding a text view that shows [text]. */
internal fun View.row(text: String): View {
    fun find(view: View): TextView? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    var view: View = find(this) ?: error("no \"$text\" in ${texts(this)}")
    while (!view.isClickable) view = view.parent as View
    return view
}
