@file:JvmName("VpnTunnelKt")

package org.ixrafen

import java.net.DatagramSocket
import java.net.Socket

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
