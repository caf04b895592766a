/*
 * Unit tests for the head unit's packet helpers in Aap and for the picture sizes Geometry works
 * out. They check the framing, the byte order and two-byte values, and how wide and tall screens
 * pad the video and map touches into it.
 */
package io.github.vallevio.aanext

import io.github.vallevio.aanext.headunit.Aap
import io.github.vallevio.aanext.headunit.Geometry
import io.github.vallevio.aanext.headunit.proto.Control
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The packet layout the head unit writes and reads, and the picture geometry it reports. */
class FramingTest {
    @Test
    fun framesAndBodiesAreBigEndianWithTheirLengthAndType() {
        // After the first two bytes comes a big-endian length of 4, covering the two-byte type 1
        // and the two payload bytes 7 and 9.
        assertArrayEquals(byteArrayOf(0, 3, 0, 4, 0, 1, 7, 9), Aap.plainFrame(0, 1, byteArrayOf(7, 9)))
        val ping = Control.PingRequest.newBuilder().setTimestamp(300).build()
        // A body is a two-byte type followed by the protobuf bytes, so parsing from offset 2
        // recovers the ping.
        val body = Aap.body(0x0b, ping)
        assertEquals(0x0b, Aap.getShort(body, 0))
        assertEquals(ping, Control.PingRequest.parseFrom(body.copyOfRange(2, body.size)))

        val buffer = ByteArray(2)
        // Only the low 16 bits are kept: 0x10005 reads back as 5, and 65000 reads back unsigned.
        Aap.putShort(buffer, 0, 0x10005)
        assertEquals(5, Aap.getShort(buffer, 0))
        Aap.putShort(buffer, 0, 65000)
        assertEquals(65000, Aap.getShort(buffer, 0))
        // 0x13 is a control type, while 0 and 32768 are not.
        assertTrue(Aap.isControlType(0x13) && !Aap.isControlType(32768) && !Aap.isControlType(0))
    }

    @Test
    fun wideAndTallScreensCropTheVideoAndMapTouchesIntoIt() {
        val wide = Geometry(2400, 1080, 420)
        // A 2400×1080 screen gets a 2400×1350 view with no side margin and a vertical margin of
        // 144, and a density of 168 at 420 dpi.
        assertEquals(listOf(2400, 1350, 0, 144, 168),
            listOf(wide.viewWidth, wide.viewHeight, wide.marginWidth, wide.marginHeight, wide.density))
        // The middle row of the screen maps to video row 288; the top edge maps to 0, and the
        // right edge maps to 1279.
        assertEquals(288, wide.videoY(540f, 1080))
        assertEquals(0, wide.videoY(0f, 1080))
        assertEquals(1279, wide.videoX(2400f, 2400))

        val tall = Geometry(1200, 900, 160)
        // For a taller 1200×900 screen the view widens to 1600 instead, with a side margin of 320
        // and no vertical margin.
        assertEquals(listOf(1600, 900, 320, 0), listOf(tall.viewWidth, tall.viewHeight, tall.marginWidth, tall.marginHeight))
        assertEquals(120, Geometry(2400, 1080, 100).density)
    }
}
