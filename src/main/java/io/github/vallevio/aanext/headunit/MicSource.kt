/*
 * Records 16 kHz 16-bit mono microphone audio on its own thread and hands each chunk to send with
 * a timestamp in microseconds since boot. The reader thread owns the AudioRecord and releases it
 * when it exits. stop only clears the thread handle, so a reader quits after its current read
 * returns. Chunks are dropped, not queued, while unacked is at the limit.
 */
package io.github.vallevio.aanext.headunit

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock

import io.github.vallevio.aanext.headunit.proto.Media

import java.util.concurrent.atomic.AtomicInteger

// Captures the phone microphone and forwards PCM to AA (CH_MIC, PCM 16kHz).
// Backpressured: at most maxUnacked chunks are sent before AA acks them.
class MicSource(
  private val context: Context,
  private val send: (ByteArray, Int, Long) -> Unit,
) {
  companion object {
    val FORMAT: Media.AudioConfiguration =
      Media.AudioConfiguration.newBuilder()
        .setSampleRate(16000).setNumberOfBits(16).setNumberOfChannels(1).build()
    /**
     * 2048 bytes is 1024 samples, which is 64 ms at 16 kHz.
     */
    const val CHUNK = 2048
  }

  @Volatile private var thread: Thread? = null
  private val unacked = AtomicInteger()
  private var maxUnacked = 2

  fun start(maxUnacked: Int): Boolean {
    if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
      != PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    stop()
    this.maxUnacked = maxUnacked.coerceAtLeast(1)
    unacked.set(0)

    val minBuffer =
      AudioRecord.getMinBufferSize(
        FORMAT.sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
    val recorder =
      try {
        AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          FORMAT.sampleRate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          maxOf(minBuffer, CHUNK * 4),
        )
      } catch (_: IllegalArgumentException) {
        return false
      }
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      return false
    }
    recorder.startRecording()
    val reader =
      Thread({
        val buffer = ByteArray(CHUNK)
        try {
          // A restart replaces the handle, so an older reader also exits here.
          while (thread == Thread.currentThread()) {
            val read = recorder.read(buffer, 0, buffer.size)
            if (read <= 0) return@Thread
            if (unacked.get() < this.maxUnacked) {
              unacked.incrementAndGet()
              // The same buffer is reused for the next read, so send must be done with it before
              // it returns. Example: with maxUnacked 2, two chunks go out and later reads are
              // discarded until acked is called.
              send(buffer, read, SystemClock.elapsedRealtimeNanos() / 1000)
            }
          }
        } finally {
          recorder.stop()
          recorder.release()
        }
      }, "AA Next mic")
    // Publish the handle before starting, so the reader's loop check sees it.
    thread = reader
    reader.start()
    return true
  }

  fun acked() {
    // Floors at zero, so surplus acks never bank extra credit.
    unacked.updateAndGet { maxOf(0, it - 1) }
  }

  fun stop() {
    thread = null // reader sees the handle cleared and stops itself
  }
}
