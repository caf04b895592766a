package io.github.vallevio.aanext

import android.content.Context
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun homeShowsSevenCategoryCards() {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("state", Context.MODE_PRIVATE).edit().putBoolean("welcome_done", true).commit()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val content = activity.findViewById<android.view.ViewGroup>(R.id.content)
        val titles = (0 until content.childCount).mapNotNull { content.getChildAt(it).findViewById<TextView>(R.id.count) }
        assertEquals(7, titles.size)
    }
}
