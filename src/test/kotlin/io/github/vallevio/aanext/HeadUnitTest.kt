/*
 * Robolectric tests in landscape that open the phone screen from the SCREEN category and run a
 * head-unit session against Android Auto on this phone. They check the session's log file line by
 * line, including touches mapped through Geometry. They also check that a failing video decoder
 * and a refused connection each end the activity with their own toast.
 */
package io.github.vallevio.aanext

import android.Manifest
import android.content.Intent
import android.media.MediaFormat
import android.view.MotionEvent
import android.view.ViewGroup
import io.github.vallevio.aanext.headunit.Geometry
import io.github.vallevio.aanext.headunit.HeadUnitActivity
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class HeadUnitTest {
    /**
     * The tests read the session's events from this file.
     */
    private val log = File("target/gearhead/gearhead.log")

    @Before
    fun androidAutoIsDown() {
        // Android Auto is force-stopped and the old log deleted before each test, so every session
        // starts from a stopped server and an empty log.
        ProcessBuilder("am", "force-stop", "com.google.android.projection.gearhead").start().waitFor()
        log.delete()
    }

    /** The Screen category's phone screen row, followed into the head unit it opens. */
    private fun openPhoneScreen(): ActivityController<HeadUnitActivity> {
        // The test follows the intent the row starts rather than building HeadUnitActivity
        // directly.
        val screen = Robolectric.buildActivity(CategoryActivity::class.java,
            Intent(app, CategoryActivity::class.java).putExtra("category", Category.SCREEN.name)).setup().get()
        screen.window.decorView.row(app.getString(R.string.phone_screen_summary)).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(HeadUnitActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(HeadUnitActivity::class.java, intent).setup()
    }

    @Test
    fun phoneScreenRunsASessionWithAndroidAutoUntilByeBye() {
        // The microphone permission is granted before the session starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val phoneScreen = openPhoneScreen()
        // The user touches the phone screen, down then up, while the session runs.
        val root = phoneScreen.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The touch lands a quarter of the way across and a third of the way down the view.
        val (x, y) = root.width / 4f to root.height / 3f
        // A down and an up are sent on every poll until the session ends and the activity
        // finishes.
        settle(30_000) {
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            phoneScreen.get().isFinishing
        }
        // A normal ByeBye ending shows no toast.
        assertTrue(phoneScreen.get().isFinishing && ShadowToast.getLatestToast() == null)
        // The activity is taken down before the log is read, and the test waits for "session
        // done".
        phoneScreen.pause().stop().destroy()
        settle(5_000) { "session done" in log.readText() }
        val got = log.readText()
        listOf("TLS TLSv1.2, head unit certificate CN=aanext head unit", "discovery: [1, 2, 3, 5, 7]",
            "channel 7 open: STATUS_SUCCESS", "video frames acked: 4", "audio data acked: 2",
            "microphone data: 3 chunks", "ping answered with its timestamp", "bye-bye answered", "session done",
        ).forEach { assertTrue(got, it in got) }
        // The expected touch coordinates come from the same Geometry the view size implies.
        val geometry = Geometry(root.width, root.height, app.resources.displayMetrics.densityDpi)
        val at = "at (${geometry.videoX(x, root.width)}, ${geometry.videoY(y, root.height)})"
        listOf("touch TOUCH_ACTION_DOWN $at", "touch TOUCH_ACTION_UP $at").forEach { assertTrue(got, it in got) }
    }

    @Test
    fun aDecoderThatFailsMidStreamEndsTheSessionWithAMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The decoder takes the codec config, then raises a codec error on the first frame.
        var chunks = 0
        // The decoder takes chunk 1, the codec config, and throws on chunk 2, the first frame.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { _, _ -> check(++chunks < 2) { "codec error" } })
        val headUnit = openPhoneScreen()
        settle(30_000) { headUnit.get().isFinishing }
        // A decoder failure ends the session with the "ended" message.
        assertEquals(app.getString(R.string.headunit_ended), ShadowToast.getTextOfLatestToast())
        headUnit.pause().stop().destroy()
    }

    @Test
    fun unreachableAndroidAutoIsTold() {
        // Something else holds the port without listening: connecting is refused, and Android Auto
        // cannot start its server there.
        Socket().use { other ->
            other.bind(InetSocketAddress("127.0.0.1", 5288))
            // The test expects the "unreachable" message while the port is held by this bound
            // socket.
            val headUnit = openPhoneScreen().get()
            settle(30_000) { headUnit.isFinishing }
            assertEquals(app.getString(R.string.headunit_unreachable), ShadowToast.getTextOfLatestToast())
        }
    }
}
