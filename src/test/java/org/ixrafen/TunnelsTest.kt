/*
 * Connects to a freshly started local IxrafenServer over each transport in turn and expects a
 * welcome with the server's slot and MTU and a positive DNS probe result. A second test gives each
 * transport a secret that is valid for another transport and expects connect to be refused.
 */
package org.ixrafen

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.ixrafen.stubs.IxrafenServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each transport against the stand-in server: handshake, welcome, one DNS exchange. */
class TunnelsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own server, which
     * stop closes.
     */
    private val server = IxrafenServer().start()

    @After fun stop() = server.close()

    private fun exchange(transport: String) = runBlocking {
        val tunnel = createTunnel(server.endpoint(transport))
        try {
            assertEquals(Welcome(1, server.slot, MTU), tunnel.connect(server.slot))
            assertTrue(TunnelProbe.dnsExchange(tunnel, server.slot, 0x4100) > 0)
        } finally {
            // Closing in finally releases the tunnel even when an assertion above fails.
            tunnel.close()
        }
    }

    @Test fun https() = exchange("https")

    @Test fun minecraft() = exchange("minecraft")

    @Test fun udp() = exchange("udp")

    @Test fun wrongCredentialsAreRefused() {
        // Each secret is a valid key, just not the one the server holds for that transport.
        val endpoints = listOf(
            server.endpoint("https").copy(token = server.udpKey),
            server.endpoint("minecraft").copy(token = server.udpKey),
            server.endpoint("udp").copy(udpKey = server.token),
        )
        for (endpoint in endpoints) {
            val tunnel = createTunnel(endpoint)
            val error = assertThrows(IOException::class.java) { runBlocking { tunnel.connect(server.slot) } }
            tunnel.close()
            // Only the HTTPS refusal has a fixed message, which comes from the server's 401
            // status; the other transports only have to throw IOException.
            if (endpoint.transport == "https") assertEquals("HTTPS tunnel failed: HTTP 401", error.message)
        }
    }
}
