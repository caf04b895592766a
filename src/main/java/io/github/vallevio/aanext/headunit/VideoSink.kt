package io.github.vallevio.aanext.headunit

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.view.Surface

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Decodes H.264 data with MediaCodec onto the given Surface.
 *
 * Callers queue chunks via [configure] and [frame]; a dedicated decode thread owns the codec,
 * feeds input buffers and releases output buffers straight to the Surface. Once the decoder has
 * stopped, [configure] and [frame] take no more chunks and return false.
 */
class VideoSink(
    private val surface: Surface,
    private val width: Int,
    private val height: Int,
) {
    private val queue = LinkedBlockingQueue<Chunk>()
    @Volatile
    private var running = true

    private val thread = Thread(::decode, "AA Next video")

    fun start() = thread.start()

    /** Queues codec-config data for the decoder. */
    fun configure(data: ByteArray): Boolean = running && queue.offer(Chunk(data, MediaCodec.BUFFER_FLAG_CODEC_CONFIG))

    fun frame(data: ByteArray): Boolean = running && queue.offer(Chunk(data, 0))

    fun stop() {
        running = false
        thread.interrupt()
    }

    private fun decode() {
        val codec = MediaCodec.createDecoderByType(MIME)
        try {
            val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
            codec.configure(format, surface, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()

            while (running) {
                val chunk = queue.poll(10, TimeUnit.MILLISECONDS) ?: run {
                    render(codec, info)
                    continue
                }
                // Wait for a free input buffer, draining output meanwhile.
                var index = -1
                while (running && index < 0) {
                    index = codec.dequeueInputBuffer(10_000)
                    render(codec, info)
                }
                if (index < 0) break
                val buffer = codec.getInputBuffer(index)!!
                buffer.clear()
                // Truncate data that doesn't fit the input buffer.
                val size = minOf(chunk.data.size, buffer.capacity())
                buffer.put(chunk.data, 0, size)
                codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, chunk.flags)
                render(codec, info)
            }
        } catch (e: InterruptedException) {
            // stopping
        } catch (e: IllegalStateException) {
            // codec no longer usable
            running = false
            queue.clear()
        } finally {
            try { codec.stop() } catch (_: IllegalStateException) {}
            codec.release()
        }
    }

    /** Drain whatever the codec has ready, sending each frame straight to the Surface. */
    private fun render(codec: MediaCodec, info: MediaCodec.BufferInfo) {
        while (true) {
            val index = codec.dequeueOutputBuffer(info, 0)
            when {
                index >= 0 -> codec.releaseOutputBuffer(index, true)
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                else -> Unit  // other info codes, e.g. output format changed
            }
        }
    }

    private class Chunk(val data: ByteArray, val flags: Int)

    private companion object {
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
    }
}
