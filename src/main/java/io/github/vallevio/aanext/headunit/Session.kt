package io.github.vallevio.aanext.headunit

import android.content.Context
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.util.Log
import android.view.MotionEvent
import android.view.Surface

import com.google.protobuf.MessageLite

import io.github.vallevio.aanext.PhoneScreen
import io.github.vallevio.aanext.headunit.proto.Common.MessageStatus
import io.github.vallevio.aanext.headunit.proto.Control.AudioFocusNotification
import io.github.vallevio.aanext.headunit.proto.Control.AudioFocusNotification.AudioFocusStateType
import io.github.vallevio.aanext.headunit.proto.Control.AudioFocusRequestNotification
import io.github.vallevio.aanext.headunit.proto.Control.AudioFocusRequestNotification.AudioFocusRequestType
import io.github.vallevio.aanext.headunit.proto.Control.ByeByeReason
import io.github.vallevio.aanext.headunit.proto.Control.ByeByeRequest
import io.github.vallevio.aanext.headunit.proto.Control.ByeByeResponse
import io.github.vallevio.aanext.headunit.proto.Control.ChannelOpenResponse
import io.github.vallevio.aanext.headunit.proto.Control.NavFocusNotification
import io.github.vallevio.aanext.headunit.proto.Control.NavFocusType
import io.github.vallevio.aanext.headunit.proto.Control.PingRequest
import io.github.vallevio.aanext.headunit.proto.Control.PingResponse
import io.github.vallevio.aanext.headunit.proto.Input.BindingResponse
import io.github.vallevio.aanext.headunit.proto.Input.InputReport
import io.github.vallevio.aanext.headunit.proto.Input.TouchEvent
import io.github.vallevio.aanext.headunit.proto.Input.TouchEvent.PointerAction
import io.github.vallevio.aanext.headunit.proto.Media
import io.github.vallevio.aanext.headunit.proto.Media.VideoFocusMode
import io.github.vallevio.aanext.headunit.proto.Media.VideoFocusNotification
import io.github.vallevio.aanext.headunit.proto.Media.VideoFocusRequestNotification
import io.github.vallevio.aanext.headunit.proto.Sensors
import io.github.vallevio.aanext.headunit.proto.Sensors.SensorType

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.ConnectException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class Session(
    private val context: Context,
    private val geometry: Geometry,
    surface: Surface,
    private val onEnd: (Throwable?) -> Unit,
) {
    private val tls = Tls(context)
    private val video = VideoSink(surface, geometry.videoWidth, geometry.videoHeight)
    private val audio = AudioSink()
    private val mic = MicSource(context) { pcm, length, timestampUs -> sendMic(pcm, length, timestampUs) }
    private val writeLock = Any()
    private val mediaSessions = HashMap<Int, Int>()
    private val fragments = HashMap<Int, ByteArrayOutputStream>()

    private var link: ParcelFileDescriptor? = null
    private lateinit var input: DataInputStream
    private lateinit var output: OutputStream

    @Volatile private var running = true
    private var micSession = 0
    @Volatile private var connected = false
    private val closed = AtomicBoolean()
    // One thread. A touch or focus request handed on after close() has shut it down is dropped.
    private val sender = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue(),
        ThreadPoolExecutor.DiscardPolicy())

    private val frame = ByteArray(65536)
    private val header = ByteArray(4)

    fun start() {
        Thread({ run() }, "AA Next head unit").start()
    }

    fun stop() {
        if (!running) return
        running = false
        Thread {
            if (connected) runCatching {
                val byebye = ByeByeRequest.newBuilder()
                    .setReason(ByeByeReason.USER_SELECTION)
                    .build()
                send(Aap.CH_CONTROL, BYEBYE_REQUEST, byebye)
                Thread.sleep(300)
            }
            close()
        }.start()
    }

    fun gainVideoFocus() {
        if (!connected) return
        sender.execute { runCatching { sendVideoFocus(true) } }
    }

    fun touch(event: MotionEvent, screenWidth: Int, screenHeight: Int) {
        if (!connected) return
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerAction.TOUCH_ACTION_DOWN
            MotionEvent.ACTION_UP -> PointerAction.TOUCH_ACTION_UP
            MotionEvent.ACTION_MOVE -> PointerAction.TOUCH_ACTION_MOVE
            MotionEvent.ACTION_POINTER_DOWN -> PointerAction.TOUCH_ACTION_POINTER_DOWN
            MotionEvent.ACTION_POINTER_UP -> PointerAction.TOUCH_ACTION_POINTER_UP
            MotionEvent.ACTION_CANCEL -> PointerAction.TOUCH_ACTION_CANCEL
            else -> return
        }
        val touch = TouchEvent.newBuilder()
            .setAction(action)
            .setActionIndex(event.actionIndex)
        for (i in 0 until event.pointerCount) {
            touch.addPointerData(
                TouchEvent.Pointer.newBuilder()
                    .setPointerId(event.getPointerId(i))
                    .setX(geometry.videoX(event.getX(i), screenWidth))
                    .setY(geometry.videoY(event.getY(i), screenHeight))
            )
        }
        val input = InputReport.newBuilder()
            .setTimestamp(SystemClock.elapsedRealtimeNanos())
            .setTouchEvent(touch)
            .build()
        sender.execute { runCatching { send(Aap.CH_INPUT, 32769, input) } }
    }

    private fun run() {
        var failure: Throwable? = null
        try {
            connect()
            handshake()
            video.start()
            connected = true
            while (running) readFrame()
        } catch (error: Throwable) {
            if (running) {
                if (!connected) {
                    failure = ConnectException("Android Auto didn't answer")
                        .apply { initCause(error) }
                } else {
                    failure = error
                }
            }
            Log.w(TAG, "session ended", error)
        } finally {
            running = false
            connected = false
            close()
            onEnd(failure)
        }
    }

    private fun connect() {
        val connection = PhoneScreen.connect()
        link = connection
        input = DataInputStream(FileInputStream(connection.fileDescriptor).buffered(65536))
        output = FileOutputStream(connection.fileDescriptor)
    }

    private fun handshake() {
        // Closing the session aborts the blocking reads if the phone never answers.
        val timeout = Thread {
            try { Thread.sleep(HANDSHAKE_TIMEOUT_MS); close() } catch (_: InterruptedException) {}
        }
        timeout.start()
        try {
            writeRaw(Aap.plainFrame(Aap.CH_CONTROL, Aap.VERSION_REQUEST, ByteArray(0)))
            while (readPlain().first != Aap.VERSION_RESPONSE);
            tls.handshake(
                {
                    var response = readPlain()
                    while (response.first != Aap.ENCAPSULATED_SSL) response = readPlain()
                    response.second
                },
                { writeRaw(Aap.plainFrame(Aap.CH_CONTROL, Aap.ENCAPSULATED_SSL, it)) },
            )
            writeRaw(Aap.plainFrame(Aap.CH_CONTROL, Aap.AUTH_COMPLETE, ByteArray(0)))
        } finally {
            timeout.interrupt()
        }
    }

    private fun readPlain(): Pair<Int, ByteArray> {
        val hdr = ByteArray(4).also(input::readFully)
        val size = Aap.getShort(hdr, 2)
        val body = ByteArray(size).also(input::readFully)
        return Aap.getShort(body, 0) to body.copyOfRange(2, size)
    }

    private fun readFrame() {
        input.readFully(header)
        val channel = header[0].toInt() and 0xff
        val flags = header[1].toInt() and 0xff
        val size = Aap.getShort(header, 2)
        val first = flags and Aap.FLAG_FIRST != 0
        val last = flags and Aap.FLAG_LAST != 0
        // The first fragment of a split message carries the total length.
        if (first && !last) input.readInt()
        input.readFully(frame, 0, size)
        val body = if (flags and Aap.FLAG_ENCRYPTED != 0) tls.decrypt(frame, size) else frame.copyOf(size)
        if (body.isEmpty()) return
        if (first && last) {
            handle(channel, flags, body)
        } else if (first) {
            fragments[channel] = ByteArrayOutputStream().also { it.write(body) }
        } else {
            val pending = fragments[channel] ?: return
            pending.write(body)
            if (last) {
                fragments.remove(channel)
                handle(channel, flags, pending.toByteArray())
            }
        }
    }

    private fun handle(channel: Int, flags: Int, message: ByteArray) {
        if (message.size < 2) return
        val type = Aap.getShort(message, 0)
        when {
            type == CHANNEL_OPEN_REQUEST -> openChannel(channel)
            flags and Aap.FLAG_CONTROL != 0 || channel == Aap.CH_CONTROL -> control(channel, type, message)
            channel == Aap.CH_VIDEO -> video(type, message)
            channel == Aap.CH_SYSTEM_AUDIO -> audio(channel, type, message)
            channel == Aap.CH_MIC -> mic(type, message)
            channel == Aap.CH_SENSOR && type == 32769 -> startSensor(channel, message)
            channel == Aap.CH_INPUT && type == 32770 -> send(channel, 32771,
                BindingResponse.newBuilder().setStatus(MessageStatus.STATUS_SUCCESS).build())
        }
    }

    private fun openChannel(channel: Int) {
        send(channel, CHANNEL_OPEN_RESPONSE,
            ChannelOpenResponse.newBuilder().setStatus(MessageStatus.STATUS_SUCCESS).build())
        if (channel == Aap.CH_SENSOR) sendDrivingStatus(channel)
    }

    private fun control(channel: Int, type: Int, message: ByteArray) {
        when (type) {
            SERVICE_DISCOVERY_REQUEST ->
                send(Aap.CH_CONTROL, SERVICE_DISCOVERY_RESPONSE, Discovery.response(geometry))
            PING_REQUEST -> {
                val ping = PingRequest.parseFrom(payload(message))
                send(channel, PING_RESPONSE,
                    PingResponse.newBuilder().setTimestamp(ping.timestamp).build())
            }
            NAV_FOCUS_REQUEST ->
                send(channel, NAV_FOCUS_NOTIFICATION,
                    NavFocusNotification.newBuilder().setFocusType(NavFocusType.NAV_FOCUS_PROJECTED).build())
            AUDIO_FOCUS_REQUEST -> {
                val request = AudioFocusRequestNotification.parseFrom(payload(message))
                val focus = when (request.request) {
                    AudioFocusRequestType.GAIN -> AudioFocusStateType.STATE_GAIN
                    AudioFocusRequestType.RELEASE -> AudioFocusStateType.STATE_LOSS
                    else -> AudioFocusStateType.STATE_GAIN_TRANSIENT
                }
                send(channel, AUDIO_FOCUS_NOTIFICATION,
                    AudioFocusNotification.newBuilder().setFocusState(focus).build())
            }
            BYEBYE_REQUEST -> {
                val byebye = ByeByeRequest.parseFrom(payload(message))
                Log.i(TAG, "Android Auto said goodbye: ${byebye.reason}")
                send(channel, BYEBYE_RESPONSE,
                    ByeByeResponse.newBuilder().build())
                running = false
            }
            BYEBYE_RESPONSE -> running = false
        }
    }

    private fun video(type: Int, message: ByteArray) {
        when (type) {
            Aap.MEDIA_DATA -> {
                // Frames normally start after a timestamp; some come without one.
                var offset = MEDIA_DATA_OFFSET
                if (!startCodeAt(message, offset) && startCodeAt(message, 2)) offset = 2
                if (message.size > offset)
                    check(video.frame(message.copyOfRange(offset, message.size))) { "video decoder stopped" }
                ack(Aap.CH_VIDEO)
            }
            Aap.MEDIA_CODEC_CONFIG ->
                check(video.configure(message.copyOfRange(2, message.size))) { "video decoder stopped" }
            32768 -> {
                sendConfig(Aap.CH_VIDEO, VIDEO_MAX_UNACKED)
                sendVideoFocus(true)
            }
            32769 -> mediaSessions[Aap.CH_VIDEO] = Media.Start.parseFrom(payload(message)).sessionId
            32775 -> {
                val request = VideoFocusRequestNotification.parseFrom(payload(message))
                Log.i(TAG, "video focus request: ${request.mode}")
                if (request.mode == VideoFocusMode.VIDEO_FOCUS_NATIVE) running = false
                else sendVideoFocus(false)
            }
        }
    }

    private fun audio(channel: Int, type: Int, message: ByteArray) {
        when (type) {
            32768 -> {
                sendConfig(channel, AUDIO_MAX_UNACKED)
                send(Aap.CH_CONTROL, AUDIO_FOCUS_NOTIFICATION,
                    AudioFocusNotification.newBuilder()
                        .setFocusState(AudioFocusStateType.STATE_GAIN)
                        .setUnsolicited(true)
                        .build())
            }
            32769 -> {
                mediaSessions[channel] = Media.Start.parseFrom(payload(message)).sessionId
                audio.start()
            }
            32770 -> audio.stop()
            Aap.MEDIA_DATA -> {
                if (message.size > MEDIA_DATA_OFFSET) audio.write(message, MEDIA_DATA_OFFSET, message.size - MEDIA_DATA_OFFSET)
                ack(channel)
            }
        }
    }

    private fun mic(type: Int, message: ByteArray) {
        when (type) {
            32773 -> {
                val request = Media.MicrophoneRequest.parseFrom(payload(message))
                val started = if (request.open) {
                    micSession++
                    mic.start(if (request.hasMaxUnacked()) request.maxUnacked else 2)
                } else {
                    mic.stop()
                    true
                }
                send(Aap.CH_MIC, 32774,
                    Media.MicrophoneResponse.newBuilder()
                    .setStatus(if (started) 0 else -7)
                    .setSessionId(micSession)
                    .build())
            }
            32772 -> mic.acked()
        }
    }

    private fun startSensor(channel: Int, message: ByteArray) {
        val request = Sensors.SensorRequest.parseFrom(payload(message))
        send(channel, 32770,
            Sensors.SensorResponse.newBuilder().setStatus(MessageStatus.STATUS_SUCCESS).build())
        when (request.type) {
            SensorType.DRIVING_STATUS -> sendDrivingStatus(channel)
            SensorType.NIGHT -> {
                val night = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
                send(channel, 32771,
                    Sensors.SensorBatch.newBuilder()
                        .addNightMode(Sensors.SensorBatch.NightData.newBuilder().setIsNightMode(night))
                        .build())
            }
            else -> {}
        }
    }

    private fun sendDrivingStatus(channel: Int) {
        send(channel, 32771,
            Sensors.SensorBatch.newBuilder()
                .addDrivingStatus(Sensors.SensorBatch.DrivingStatusData.newBuilder().setStatus(0))
                .build())
    }

    private fun sendConfig(channel: Int, maxUnacked: Int) {
        send(channel, 32771,
            Media.Config.newBuilder()
            .setStatus(Media.Config.ConfigStatus.STATUS_READY)
            .setMaxUnacked(maxUnacked)
            .addConfigurationIndices(0)
            .build())
    }

    private fun sendVideoFocus(unsolicited: Boolean) {
        send(Aap.CH_VIDEO, 32776,
            VideoFocusNotification.newBuilder()
            .setMode(VideoFocusMode.VIDEO_FOCUS_PROJECTED)
            .setUnsolicited(unsolicited)
            .build())
    }

    private fun ack(channel: Int) {
        send(channel, 32772,
            Media.Ack.newBuilder().setSessionId(mediaSessions[channel] ?: 0).setAck(1).build())
    }

    private fun sendMic(pcm: ByteArray, length: Int, timestampUs: Long) {
        if (!connected) return
        val message = ByteArray(MEDIA_DATA_OFFSET + length)
        var value = timestampUs
        for (i in 9 downTo 2) {
            message[i] = value.toByte()
            value = value shr 8
        }
        pcm.copyInto(message, MEDIA_DATA_OFFSET, 0, length)
        runCatching { sendBody(Aap.CH_MIC, message, control = false) }
    }

    private fun send(channel: Int, type: Int, message: MessageLite) =
        sendBody(channel, Aap.body(type, message), channel != Aap.CH_CONTROL && Aap.isControlType(type))

    private fun sendBody(channel: Int, body: ByteArray, control: Boolean) = synchronized(writeLock) {
        val cipher = tls.encrypt(body)
        val packet = ByteArray(4 + cipher.size)
        packet[0] = channel.toByte()
        packet[1] = (Aap.FLAG_FIRST or Aap.FLAG_LAST or Aap.FLAG_ENCRYPTED or if (control) Aap.FLAG_CONTROL else 0).toByte()
        Aap.putShort(packet, 2, cipher.size)
        cipher.copyInto(packet, 4)
        try {
            output.write(packet)
            output.flush()
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    private fun writeRaw(bytes: ByteArray) = synchronized(writeLock) {
        output.write(bytes)
        output.flush()
    }

    private fun payload(message: ByteArray) = message.copyOfRange(2, message.size)

    private fun startCodeAt(message: ByteArray, offset: Int): Boolean {
        if (message.size <= offset + 3 || message[offset].toInt() != 0 || message[offset + 1].toInt() != 0)
            return false
        val value = message[offset + 2].toInt()
        return value == 1 || value == 0 && message[offset + 3].toInt() == 1
    }

    private fun close() {
        if (!closed.compareAndSet(false, true)) return
        sender.shutdown()
        mic.stop()
        video.stop()
        audio.release()
        link?.let {
            runCatching { Os.shutdown(it.fileDescriptor, OsConstants.SHUT_RDWR) }
            runCatching { it.close() }
        }
    }

    private companion object {
        const val TAG = "AANextPhoneScreen"
        const val VIDEO_MAX_UNACKED = 16
        const val AUDIO_MAX_UNACKED = 16
        const val MEDIA_DATA_OFFSET = 10
        const val HANDSHAKE_TIMEOUT_MS = 25_000L

        // Control channel message types.
        const val SERVICE_DISCOVERY_REQUEST = 0x05
        const val SERVICE_DISCOVERY_RESPONSE = 0x06
        const val CHANNEL_OPEN_REQUEST = 0x07
        const val CHANNEL_OPEN_RESPONSE = 0x08
        const val PING_REQUEST = 0x0b
        const val PING_RESPONSE = 0x0c
        const val NAV_FOCUS_REQUEST = 0x0d
        const val NAV_FOCUS_NOTIFICATION = 0x0e
        const val BYEBYE_REQUEST = 0x0f
        const val BYEBYE_RESPONSE = 0x10
        const val AUDIO_FOCUS_REQUEST = 0x12
        const val AUDIO_FOCUS_NOTIFICATION = 0x13
    }
}
