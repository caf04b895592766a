/*
 * Defines channel numbers, message type codes and frame flags, and writes and reads the big-endian
 * packet layout. body puts a 2-byte type in front of a serialized protobuf message. plainFrame
 * wraps a type and payload in a 6-byte header.
 */
package io.github.vallevio.aanext.headunit

import com.google.protobuf.MessageLite

// Packet-layer constants and framing helpers.
object Aap {
  // Channels
  const val CH_CONTROL = 0
  const val CH_SENSOR = 1
  const val CH_VIDEO = 2
  const val CH_INPUT = 3
  const val CH_SYSTEM_AUDIO = 5
  const val CH_MIC = 7

  // Control message types (msg_type in the control header)
  const val VERSION_REQUEST = 0x01
  const val VERSION_RESPONSE = 0x02
  const val ENCAPSULATED_SSL = 0x03
  const val AUTH_COMPLETE = 0x04

  // Media message types
  const val MEDIA_DATA = 0x00
  const val MEDIA_CODEC_CONFIG = 0x01

  // Frame flags
  const val FLAG_FIRST = 0x01
  const val FLAG_LAST = 0x02
  const val FLAG_CONTROL = 0x04
  const val FLAG_ENCRYPTED = 0x08

  // Frame: [channel][flags][length u16][[type u16] body...]
  fun plainFrame(channel: Int, type: Int, payload: ByteArray): ByteArray {
    val out = ByteArray(6 + payload.size)
    out[0] = channel.toByte()
    out[1] = (FLAG_FIRST or FLAG_LAST).toByte()
    putShort(out, 2, payload.size + 2)  // type + payload
    putShort(out, 4, type)
    payload.copyInto(out, destinationOffset = 6)
    return out
  }

  fun body(type: Int, message: MessageLite): ByteArray {
    val data = message.toByteArray()
    val out = ByteArray(2 + data.size)
    putShort(out, 0, type)
    data.copyInto(out, destinationOffset = 2)
    return out
  }

  /**
   * Writes big-endian and keeps only the low 16 bits, so 0x10005 is stored as 0x0005.
   */
  fun putShort(buffer: ByteArray, offset: Int, value: Int) {
    buffer[offset] = (value shr 8).toByte()
    buffer[offset + 1] = value.toByte()
  }

  fun getShort(buffer: ByteArray, offset: Int): Int =
    ((buffer[offset].toInt() and 0xFF) shl 8) or (buffer[offset + 1].toInt() and 0xFF)

  fun isControlType(type: Int): Boolean = type in 1..26
}
