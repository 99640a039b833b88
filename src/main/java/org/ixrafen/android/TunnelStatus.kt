package org.ixrafen.android

/** What the tunnel is doing, and the line the screen shows for it. */
data class TunnelStatus(
    val running: Boolean = false,
    val connected: Boolean = false,
    val message: String = "Disconnected",
)
