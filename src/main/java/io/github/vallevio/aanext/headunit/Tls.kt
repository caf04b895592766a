/*
 * Wraps an SSLEngine in client mode so that byte arrays from a raw transport can be handshaken,
 * encrypted and decrypted. The constructor loads a certificate and an RSA key from assets into a
 * key manager, builds a TLSv1.2 context and sizes two shared buffers: network for outgoing records
 * and plain for decrypted output. handshake must finish before encrypt or decrypt are used; it
 * drives the engine's status loop through caller-supplied read and write functions. encrypt and
 * decrypt are synchronized because both reuse the engine and the shared buffers, but handshake is
 * not synchronized.
 */
package io.github.vallevio.aanext.headunit

import android.content.Context

import java.io.ByteArrayOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager

/**
 * TLS session over the Android Auto connection.
 *
 * The head unit acts as the TLS client and presents the certificate and key bundled in the
 * assets (headunit/cert.pem, headunit/key.pk8). The peer's certificate is not checked.
 */
class Tls(context: Context) {

    /**
     * Holds all session state, so one Tls instance serves one connection.
     */
    private val engine: SSLEngine

    /**
     * Sized to packetBufferSize, so it holds one TLS record; handshake and encrypt share it and
     * clear it before each wrap.
     */
    private val network: ByteBuffer
    /**
     * A var because decrypt swaps in a doubled buffer on overflow, and that larger buffer stays in
     * use for later calls.
     */
    private var plain: ByteBuffer

    init {
        val x509 = context.assets.open("headunit/cert.pem").use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        val key = context.assets.open("headunit/key.pk8").use {
            KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(it.readBytes()))
        }

        val ssl = SSLContext.getInstance("TLSv1.2")
        ssl.init(arrayOf(OwnCertificate(x509, key)), arrayOf<TrustManager>(TrustAll), null)
        engine = ssl.createSSLEngine()
        engine.useClientMode = true
        engine.enabledProtocols = arrayOf("TLSv1.2")

        network = ByteBuffer.allocate(engine.session.packetBufferSize)
        // At least 64 KiB even if the session reports a smaller application buffer, so most
        // payloads fit without growing it.
        plain = ByteBuffer.allocate(maxOf(engine.session.applicationBufferSize, 65536))
    }

    /**
     * Run the TLS handshake over raw I/O. [read] supplies incoming bytes,
     * [write] sends outgoing ones.
     */
    fun handshake(read: () -> ByteArray, write: (ByteArray) -> Unit) {
        engine.beginHandshake()
        // Keeps bytes that were read but not yet consumed, since one read may hold several records
        // or only part of one.
        var pending = ByteArray(0)
        loop@ while (true) {
            when (engine.handshakeStatus) {
                SSLEngineResult.HandshakeStatus.FINISHED,
                SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING -> break@loop

                SSLEngineResult.HandshakeStatus.NEED_TASK -> runTasks()

                SSLEngineResult.HandshakeStatus.NEED_WRAP -> {
                    network.clear()
                    val res = engine.wrap(EMPTY, network)
                    if (res.status != SSLEngineResult.Status.OK) {
                        throw SSLException("TLS handshake wrap: ${res.status}")
                    }
                    // Copies only the bytes written; when a wrap produces nothing, position is 0
                    // and no write happens.
                    if (network.position() > 0) write(network.array().copyOf(network.position()))
                }

                SSLEngineResult.HandshakeStatus.NEED_UNWRAP -> {
                    if (pending.isEmpty()) pending = read()
                    val input = ByteBuffer.wrap(pending)
                    plain.clear()
                    val res = engine.unwrap(input, plain)
                    when (res.status) {
                        SSLEngineResult.Status.OK ->
                            pending = ByteArray(input.remaining()).also { input.get(it) }
                        SSLEngineResult.Status.BUFFER_UNDERFLOW ->
                            pending += read()
                        else -> throw SSLException("TLS handshake unwrap: ${res.status}")
                    }
                }

                else -> throw SSLException("TLS handshake status ${engine.handshakeStatus}")
            }
        }
    }

    /** Encrypt an outgoing payload into TLS records. */
    @Synchronized
    fun encrypt(body: ByteArray): ByteArray {
        val input = ByteBuffer.wrap(body)
        // Adds 64 bytes for record overhead as a starting capacity; the stream grows if several
        // records are produced.
        val out = ByteArrayOutputStream(body.size + 64)
        while (input.hasRemaining()) {
            network.clear()
            // Each wrap emits at most one record, so a body larger than the record limit takes
            // several passes of this loop.
            val res = engine.wrap(input, network)
            if (res.status != SSLEngineResult.Status.OK) {
                throw SSLException("TLS wrap: ${res.status}")
            }
            out.write(network.array(), 0, network.position())
        }
        return out.toByteArray()
    }

    /** Decrypt the first [length] bytes of [cipher] into plaintext. */
    @Synchronized
    fun decrypt(cipher: ByteArray, length: Int): ByteArray {
        val input = ByteBuffer.wrap(cipher, 0, length)
        plain.clear()
        while (input.hasRemaining()) {
            val res = engine.unwrap(input, plain)
            when (res.status) {
                // An OK result that consumed and produced nothing would repeat forever, so the
                // loop stops there.
                SSLEngineResult.Status.OK -> if (res.bytesConsumed() == 0 && res.bytesProduced() == 0) break
                SSLEngineResult.Status.BUFFER_OVERFLOW -> {
                    // Doubling keeps the plaintext already produced: flip exposes it, put copies
                    // it into the new buffer, and the same input is retried, for example 65536
                    // growing to 131072.
                    val grown = ByteBuffer.allocate(plain.capacity() * 2)
                    plain.flip(); grown.put(plain); plain = grown
                }
                else -> throw SSLException("TLS unwrap: ${res.status}")
            }
            // Run any work the engine delegated.
            if (engine.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) runTasks()
        }
        // Position counts the plaintext from every record in the input, not only the last one.
        return plain.array().copyOf(plain.position())
    }

    /**
     * Runs each delegated task on the calling thread until the engine has none left.
     */
    private fun runTasks() {
        var task = engine.delegatedTask
        while (task != null) {
            task.run()
            task = engine.delegatedTask
        }
    }

    private class OwnCertificate(
        private val certificate: X509Certificate,
        private val key: PrivateKey,
    ) : X509ExtendedKeyManager() {
        /**
         * Every lookup returns the same alias, so the single bundled chain and key are offered
         * whatever key types or issuers the peer asks for.
         */
        override fun getClientAliases(keyType: String?, issuers: Array<Principal>?) = arrayOf(ALIAS)
        override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?) = ALIAS
        override fun chooseEngineClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, engine: SSLEngine?) = ALIAS
        override fun getCertificateChain(alias: String?) = arrayOf(certificate)
        override fun getPrivateKey(alias: String?) = key
        /**
         * Server lookups return null because the engine only runs in client mode.
         */
        override fun getServerAliases(keyType: String?, issuers: Array<Principal>?) = null
        override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?) = null
    }

    private object TrustAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private companion object {
        const val ALIAS = "aanext"
        /**
         * A zero-length source for handshake wraps, which produce handshake records without
         * consuming application data.
         */
        val EMPTY: ByteBuffer = ByteBuffer.allocate(0)
    }
}
