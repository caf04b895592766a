package io.github.vallevio.aanext

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.Socket
import java.net.SocketImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * The platform's part of ParcelFileDescriptor.fromSocket, which Robolectric leaves out (its
 * Socket.getFileDescriptor$ answers null): the descriptor of the JVM socket itself, shared rather
 * than duplicated, so that plain streams on it reach the peer. Registered in robolectric.properties;
 * needs --add-opens java.base/java.net (surefire's argLine).
 */
@Implements(ParcelFileDescriptor::class)
class SocketDescriptor : ShadowParcelFileDescriptor() {
    companion object {
        @JvmStatic
        @Implementation
        fun fromSocket(socket: Socket): ParcelFileDescriptor {
            var impl = field(Socket::class.java, "impl").get(socket)
            // A plain Socket wraps the platform implementation in a delegating one.
            runCatching { impl = field(impl.javaClass.superclass, "delegate").get(impl) }
            val fd = SocketImpl::class.java.getDeclaredMethod("getFileDescriptor")
                .apply { isAccessible = true }.invoke(impl) as FileDescriptor
            return ParcelFileDescriptor(fd)
        }

        private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
    }
}
