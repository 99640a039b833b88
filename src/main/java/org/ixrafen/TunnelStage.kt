/*
 * Names the progress points that tunnels report through their trace callbacks, and maps a
 * connection error to the stage that names its kind.
 */
package org.ixrafen

import java.net.ConnectException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

/** The stages a tunnel traces while it connects, and how it failed. */
enum class TunnelStage {
    WEBSOCKET_OPEN,
    WELCOME,
    PROTOCOL_ERROR,
    TIMEOUT,
    SOCKET_BOUND,
    PROTECT_FAILED,
    UDP_CONNECTED,
    UDP_HELLO_SENT,
    UDP_REPLY,
    UDP_KEYS_READY,
    UDP_READY_SENT,
    UDP_WELCOME,
    TCP_CONNECTED,
    MINECRAFT_HANDSHAKE_SENT,
    MINECRAFT_HELLO_SENT,
    MINECRAFT_KEYS_READY,
    MINECRAFT_WELCOME,
    TLS_FAILED,
    TCP_FAILED,
    FAILED;

    companion object {
        /** The failure kinds HttpsTunnel tells apart: TLS, TCP connection, timeout, socket protection, anything else. */
        fun failure(error: Throwable): TunnelStage = when {
            // The checks run in order, so an error matching more than one case gets the first.
            // PROTECT_FAILED is matched only by the exact message text.
            error is SSLException -> TLS_FAILED
            error is ConnectException -> TCP_FAILED
            error is SocketTimeoutException -> TIMEOUT
            error.message == "Could not protect tunnel socket" -> PROTECT_FAILED
            else -> FAILED
        }
    }
}
