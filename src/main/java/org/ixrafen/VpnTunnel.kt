package org.ixrafen

import java.net.DatagramSocket
import java.net.Socket

interface VpnTunnel {
    /** Connects to the configured endpoint, expecting the given client slot. */
    suspend fun connect(expectedSlot: Int): Welcome

    /** Sends one packet through the tunnel. */
    suspend fun send(packet: ByteArray)

    /** Returns one packet received from the tunnel. */
    suspend fun receive(): ByteArray

    /**
     * The only member that does not suspend, so it can be called outside a coroutine.
     */
    fun close()
}

/** Selects the tunnel implementation for the endpoint's transport. */
fun createTunnel(
    endpoint: Endpoint,
    protectTcp: (Socket) -> Boolean = { true },
    protectUdp: (DatagramSocket) -> Boolean = { true },
    trace: (TunnelStage) -> Unit = {},
): VpnTunnel {
    // Validated here too, since an endpoint need not come from VpnProfile.parse.
    endpoint.validate()
    // The match is exact and case-sensitive; any other value throws IllegalStateException.
    return when (endpoint.transport) {
        "https" -> HttpsTunnel(endpoint, trace, protectTcp)
        "minecraft" -> MinecraftTunnel(endpoint, trace, protectTcp)
        "udp" -> UdpTunnel(endpoint, trace, protectUdp)
        else -> error("Unsupported transport")
    }
}
