/*
 * SocketFactory whose sockets are bound and passed to the protect callback before any connect; a
 * false result traces PROTECT_FAILED and fails creation with IOException.
 */
package org.ixrafen

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

internal class ProtectedSocketFactory(private val protect: (Socket) -> Boolean, private val trace: (TunnelStage) -> Unit) : SocketFactory() {
    private fun protectedSocket(local: InetAddress? = null, port: Int = 0): Socket = Socket().apply {
        try {
            // A null local address and port 0 bind to the wildcard address on an ephemeral port.
            bind(InetSocketAddress(local, port))
            if (!protect(this)) {
                trace(TunnelStage.PROTECT_FAILED)
                throw IOException("Could not protect tunnel socket")
            }
        } catch (ex: Exception) {
            // Any failure in bind or protect closes the socket before rethrowing, so callers never
            // receive a half-set-up socket.
            close()
            throw ex
        }
    }

    override fun createSocket(): Socket = protectedSocket()

    override fun createSocket(host: String, port: Int): Socket =
        createSocket().also { it.connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().also { it.connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
        protectedSocket(local, localPort).also { it.connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
        protectedSocket(local, localPort).also { it.connect(InetSocketAddress(host, port)) }
}
