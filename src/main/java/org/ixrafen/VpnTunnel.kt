package org.ixrafen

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
