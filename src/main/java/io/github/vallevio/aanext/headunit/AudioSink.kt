/*
 * Plays 16 kHz, 16-bit mono PCM through a streaming AudioTrack. Every create, write and teardown
 * runs in order on one single-threaded executor, so the track field is only touched from that
 * thread. start builds and plays the track if none exists, write queues chunks that are dropped
 * while no track is open, stop releases the track, and release also shuts the executor down.
 */
package io.github.vallevio.aanext.headunit

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import io.github.vallevio.aanext.headunit.proto.Media

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Plays AA system audio (CH_SYSTEM_AUDIO, PCM) as USAGE_ASSISTANCE_SONIFICATION.
class AudioSink {
  companion object {
    val SYSTEM_FORMAT: Media.AudioConfiguration =
      Media.AudioConfiguration.newBuilder()
        .setSampleRate(16000).setNumberOfBits(16).setNumberOfChannels(1).build()
  }

  private var track: AudioTrack? = null
  private val writer: ExecutorService = Executors.newSingleThreadExecutor()

  // All AudioTrack access is funnelled onto one single-threaded executor.
  fun start() {
    writer.execute {
      if (track != null) return@execute
      val format =
        AudioFormat.Builder()
          .setSampleRate(SYSTEM_FORMAT.sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .build()
      val buffer =
        AudioTrack.getMinBufferSize(
          SYSTEM_FORMAT.sampleRate,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
        ) * 2
      track =
        AudioTrack.Builder()
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build()
          )
          .setAudioFormat(format)
          .setBufferSizeInBytes(buffer)
          .setTransferMode(AudioTrack.MODE_STREAM)
          .build()
        .apply { play() }
    }
  }

  fun write(pcm: ByteArray, offset: Int, length: Int) {
    // The slice is copied before it is queued, so the caller may reuse its array once write
    // returns.
    val chunk = pcm.copyOfRange(offset, offset + length)
    writer.execute {
      val current = track ?: return@execute
      current.write(chunk, 0, chunk.size)
    }
  }

  fun stop() {
    writer.execute {
      track?.apply { stop(); release() }
      track = null
    }
  }

  fun release() {
    stop()
    // shutdown still runs the stop task already queued. After it, the executor rejects any further
    // start, write or stop call.
    writer.shutdown()
  }
}
