/*
 * Stand-in for Android Auto's side of the phone-screen link (the head-unit server that Android
 * Auto runs on the phone, which cannot run here). Started and stopped by the `am` stand-in, it
 * listens on loopback where PhoneScreen connects and plays the phone's side of one session per
 * connection, with the app's own protobuf classes and Aap framing: version response, TLS as the server
 * (asking for and accepting the head unit's certificate), service discovery, a channel open for
 * each offered service, video setup and frames (one of them split into fragments), audio setup and
 * data, a microphone request, sensor requests, a ping, then bye-bye. It checks each answer the
 * head unit sends and prints what it got; a wrong answer ends the session with "FAILED". Touches
 * the head unit reports on the input channel are printed whenever they come.
 */
package io.github.vallevio.aanext.gearhead

import com.google.protobuf.MessageLite
import io.github.vallevio.aanext.headunit.Aap
import io.github.vallevio.aanext.headunit.proto.Control
import io.github.vallevio.aanext.headunit.proto.Input
import io.github.vallevio.aanext.headunit.proto.Media
import io.github.vallevio.aanext.headunit.proto.Sensors
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult.HandshakeStatus
import javax.net.ssl.SSLEngineResult.Status
import javax.net.ssl.X509TrustManager

object GearheadStandIn {
    /**
     * Android Auto's own head unit server listens on port 5277, not on this one.
     */
    private const val PORT = 5288
    /** The flags of an encrypted frame that holds a whole message. */
    private const val WHOLE_ENCRYPTED = Aap.FLAG_FIRST or Aap.FLAG_LAST or Aap.FLAG_ENCRYPTED
    private val assets = File("src/main/assets/headunit")

    @JvmStatic
    fun main(args: Array<String>) {
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT))
        println("listening on 127.0.0.1:$PORT")
        System.getenv("AANEXT_GEARHEAD_DIR")?.let { File(it, "ready").createNewFile() }
        // Unlike Android Auto it goes away after a minute without a head unit, leaving no process behind.
        server.soTimeout = 60_000
        while (true) {
            val socket = try { server.accept() } catch (_: SocketTimeoutException) { return }
            socket.soTimeout = 30_000
            println("head unit connected")
            try {
                Link(socket).run()
                println("session done")
            } catch (error: Exception) {
                println("FAILED: $error")
            } finally {
                socket.close()
            }
        }
    }

    private class Link(socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output: OutputStream = socket.getOutputStream()
        private val engine = serverEngine()
        private val network = ByteBuffer.allocate(engine.session.packetBufferSize)
        private var micOpen = false
        private var micChunks = 0

        fun run() {
            handshake()
            send(0, 0x05, Control.ServiceDiscoveryRequest.newBuilder().setDeviceName("stand-in").build())
            val discovery = Control.ServiceDiscoveryResponse.parseFrom(expect(0, 0x06))
            println("discovery: ${discovery.servicesList.map { it.id }} from ${discovery.make} ${discovery.model}")
            for (service in discovery.servicesList) {
                send(service.id, 0x07, Control.ChannelOpenRequest.newBuilder().setServiceId(service.id).build())
                val status = Control.ChannelOpenResponse.parseFrom(expect(service.id, 0x08)).status
                if (service.id == 1) expect(1, 32771)
                println("channel ${service.id} open: $status")
            }
            video(discovery.servicesList.first { it.id == 2 }.mediaSinkService.getVideoConfigs(0))
            audio()
            microphone()
            sensors()
            val stamp = System.nanoTime()
            send(0, 0x0b, Control.PingRequest.newBuilder().setTimestamp(stamp).build())
            check(Control.PingResponse.parseFrom(expect(0, 0x0c)).timestamp == stamp) { "ping timestamp" }
            println("ping answered with its timestamp")
            send(0, 0x0f, Control.ByeByeRequest.newBuilder().setReason(Control.ByeByeReason.USER_SELECTION).build())
            expect(0, 0x10)
            println("bye-bye answered")
            // The head unit hangs up first.
            while (input.read() >= 0) continue
        }

        private fun handshake() {
            check(readPlain().first == 1) { "version request" }
            writePlain(2, byteArrayOf(0, 1, 0, 1, 0, 0))
            engine.beginHandshake()
            var pending = ByteBuffer.allocate(0)
            val plain = ByteBuffer.allocate(engine.session.applicationBufferSize)
            while (true) {
                when (engine.handshakeStatus) {
                    HandshakeStatus.NEED_TASK -> while (true) engine.delegatedTask?.run() ?: break
                    HandshakeStatus.NEED_WRAP -> {
                        network.clear()
                        engine.wrap(ByteBuffer.allocate(0), network)
                        if (network.position() > 0) writePlain(3, network.array().copyOf(network.position()))
                    }
                    HandshakeStatus.NEED_UNWRAP -> {
                        if (!pending.hasRemaining()) pending = ByteBuffer.wrap(readTls())
                        plain.clear()
                        if (engine.unwrap(pending, plain).status == Status.BUFFER_UNDERFLOW)
                            pending = ByteBuffer.wrap(pending.array().copyOfRange(pending.position(), pending.limit()) + readTls())
                    }
                    else -> break
                }
            }
            val peer = engine.session.peerCertificates[0] as X509Certificate
            println("TLS ${engine.session.protocol}, head unit certificate ${peer.subjectX500Principal.name}")
            check(readPlain().first == 4) { "auth complete" }
        }

        private fun readTls(): ByteArray {
            val (type, payload) = readPlain()
            check(type == 3) { "TLS frame, got type $type" }
            return payload
        }

        private fun readPlain(): Pair<Int, ByteArray> {
            val header = ByteArray(4).also(input::readFully)
            val body = ByteArray(Aap.getShort(header, 2)).also(input::readFully)
            return Aap.getShort(body, 0) to body.copyOfRange(2, body.size)
        }

        private fun writePlain(type: Int, payload: ByteArray) {
            output.write(Aap.plainFrame(0, type, payload))
            output.flush()
        }

        private fun video(config: Control.Service.MediaSinkService.VideoConfiguration) {
            println("video ${config.codecResolution}, margins ${config.marginWidth}x${config.marginHeight}, density ${config.density}")
            send(2, 32768, Media.Setup.newBuilder().setType(Media.MediaCodecType.MEDIA_CODEC_VIDEO_H264_BP).build())
            val setup = Media.Config.parseFrom(expect(2, 32771))
            val focus = Media.VideoFocusNotification.parseFrom(expect(2, 32776))
            println("video config ${setup.status} max unacked ${setup.maxUnacked}, focus ${focus.mode}")
            send(2, 32769, Media.Start.newBuilder().setSessionId(7).setConfigurationIndex(0).build())
            sendBody(2, shortBytes(1) + NAL_START + byteArrayOf(0x67, 0x42, 0, 0x1f) + NAL_START + byteArrayOf(0x68, 0xce.toByte(), 0x3c, 0x80.toByte()))
            val frame = shortBytes(0) + ByteArray(8) + NAL_START + byteArrayOf(0x65) + ByteArray(600) { it.toByte() }
            repeat(3) { sendBody(2, frame); ackOf(2) }
            // The same frame again, split into two fragments.
            sendFragments(2, frame, 300)
            ackOf(2)
            println("video frames acked: 4")
        }

        private fun audio() {
            send(5, 32768, Media.Setup.newBuilder().setType(Media.MediaCodecType.MEDIA_CODEC_AUDIO_PCM).build())
            println("audio config ${Media.Config.parseFrom(expect(5, 32771)).status}")
            println("audio focus ${Control.AudioFocusNotification.parseFrom(expect(0, 0x13)).focusState}")
            send(5, 32769, Media.Start.newBuilder().setSessionId(8).build())
            repeat(2) { sendBody(5, shortBytes(0) + ByteArray(8) + ByteArray(640)); ackOf(5) }
            println("audio data acked: 2")
        }

        private fun microphone() {
            // Data may come before the response: the head unit starts recording, then answers.
            micOpen = true
            send(7, 32773, Media.MicrophoneRequest.newBuilder().setOpen(true).setMaxUnacked(2).build())
            val response = Media.MicrophoneResponse.parseFrom(expect(7, 32774))
            println("microphone status ${response.status} session ${response.sessionId}")
            if (response.status != 0) return
            while (micChunks < 3) check(receive().first == 7) { "microphone data expected" }
            micOpen = false
            println("microphone data: $micChunks chunks")
            send(7, 32773, Media.MicrophoneRequest.newBuilder().setOpen(false).build())
            expect(7, 32774)
        }

        private fun sensors() {
            for (type in listOf(Sensors.SensorType.DRIVING_STATUS, Sensors.SensorType.NIGHT)) {
                send(1, 32769, Sensors.SensorRequest.newBuilder().setType(type).build())
                val status = Sensors.SensorResponse.parseFrom(expect(1, 32770)).status
                val batch = Sensors.SensorBatch.parseFrom(expect(1, 32771))
                println("sensor $type: $status, driving ${batch.drivingStatusList.map { it.status }}, night ${batch.nightModeList.map { it.isNightMode }}")
            }
        }

        private fun ackOf(channel: Int) {
            val ack = Media.Ack.parseFrom(expect(channel, 32772))
            check(ack.sessionId == (if (channel == 2) 7 else 8) && ack.ack == 1) { "ack $ack on $channel" }
        }

        /** The payload of the next message, which must be [type] on [channel]. */
        private fun expect(channel: Int, type: Int): ByteArray {
            val (got, message) = next()
            check(got == channel && Aap.getShort(message, 0) == type) {
                "expected $type on $channel, got ${Aap.getShort(message, 0)} on $got"
            }
            return message.copyOfRange(2, message.size)
        }

        /** The next message other than microphone data. */
        private fun next(): Pair<Int, ByteArray> {
            while (true) {
                val (channel, message) = receive()
                if (channel != Aap.CH_MIC || Aap.getShort(message, 0) != Aap.MEDIA_DATA) return channel to message
            }
        }

        /**
         * The next message other than an input report, which is printed and passed over; microphone
         * data is counted and acked while the microphone is open.
         */
        private fun receive(): Pair<Int, ByteArray> {
            while (true) {
                val header = ByteArray(4).also(input::readFully)
                val flags = header[1].toInt()
                check(flags and WHOLE_ENCRYPTED == WHOLE_ENCRYPTED) { "unencrypted or fragmented frame, flags $flags" }
                val message = decrypt(ByteArray(Aap.getShort(header, 2)).also(input::readFully))
                val channel = header[0].toInt()
                if (channel == Aap.CH_INPUT && Aap.getShort(message, 0) == 32769) {
                    val touch = Input.InputReport.parseFrom(message.copyOfRange(2, message.size)).touchEvent
                    println("touch ${touch.action} at ${touch.pointerDataList.joinToString { "(${it.x}, ${it.y})" }}")
                    continue
                }
                if (channel == Aap.CH_MIC && Aap.getShort(message, 0) == Aap.MEDIA_DATA && micOpen) {
                    micChunks++
                    send(Aap.CH_MIC, 32772, Media.Ack.newBuilder().setSessionId(1).setAck(1).build())
                }
                return channel to message
            }
        }

        private fun send(channel: Int, type: Int, message: MessageLite) =
            sendBody(channel, Aap.body(type, message))

        private fun sendBody(channel: Int, body: ByteArray) {
            val control = channel != Aap.CH_CONTROL && Aap.isControlType(Aap.getShort(body, 0))
            frame(channel, WHOLE_ENCRYPTED or if (control) Aap.FLAG_CONTROL else 0, encrypt(body), null)
        }

        private fun sendFragments(channel: Int, body: ByteArray, split: Int) {
            frame(channel, Aap.FLAG_FIRST or Aap.FLAG_ENCRYPTED, encrypt(body.copyOf(split)), body.size)
            frame(channel, Aap.FLAG_LAST or Aap.FLAG_ENCRYPTED, encrypt(body.copyOfRange(split, body.size)), null)
        }

        private fun frame(channel: Int, flags: Int, cipher: ByteArray, total: Int?) {
            val header = byteArrayOf(channel.toByte(), flags.toByte()) + shortBytes(cipher.size)
            val length = total?.let { ByteBuffer.allocate(4).putInt(it).array() } ?: ByteArray(0)
            output.write(header + length + cipher)
            output.flush()
        }

        private fun encrypt(body: ByteArray): ByteArray {
            network.clear()
            check(engine.wrap(ByteBuffer.wrap(body), network).status == Status.OK)
            return network.array().copyOf(network.position())
        }

        private fun decrypt(cipher: ByteArray): ByteArray {
            val plain = ByteBuffer.allocate(engine.session.applicationBufferSize)
            val source = ByteBuffer.wrap(cipher)
            while (source.hasRemaining()) check(engine.unwrap(source, plain).status == Status.OK)
            return plain.array().copyOf(plain.position())
        }
    }

    private val NAL_START = byteArrayOf(0, 0, 0, 1)

    private fun shortBytes(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    /** A TLS 1.2 server with the bundled certificate that asks for the head unit's and accepts it. */
    private fun serverEngine(): SSLEngine {
        val certificate = File(assets, "cert.pem").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(File(assets, "key.pk8").readBytes()))
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("gearhead", key, CharArray(0), arrayOf(certificate))
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        val acceptAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ssl = SSLContext.getInstance("TLSv1.2").apply { init(keys.keyManagers, arrayOf(acceptAll), null) }
        return ssl.createSSLEngine().apply {
            useClientMode = false
            needClientAuth = true
            enabledProtocols = arrayOf("TLSv1.2")
        }
    }
}
