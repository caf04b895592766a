package io.github.vallevio.aanext

import android.os.ParcelFileDescriptor
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket

/** Links the phone screen to Android Auto's head-unit server on this phone, over loopback. */
object PhoneScreen {
    private const val PORT = 5288
    private const val SERVER =
        "com.google.android.projection.gearhead/com.google.android.apps.auto.wireless.setup.service.impl.WirelessStartupService"
    private var started = false
    private var socket: Socket? = null

    private fun open() = Socket().apply { connect(InetSocketAddress("127.0.0.1", PORT), 5_000) }

    /** The link's descriptor; a refused link ends as ConnectException. */
    fun connect(): ParcelFileDescriptor {
        val link = try {
            open()
        } catch (refused: ConnectException) {
            started = runAsRoot("am startservice -n $SERVER")
            if (!started) throw refused
            Thread.sleep(1_000)
            open()
        }
        socket = link
        return ParcelFileDescriptor.fromSocket(link)
    }

    /** Stops what [connect] started. */
    fun stopServer() {
        runCatching { socket?.close() }
        socket = null
        if (started) runAsRoot("am force-stop com.google.android.projection.gearhead")
        started = false
    }
}
