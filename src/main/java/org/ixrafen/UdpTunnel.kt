/*
 * Runs a VPN tunnel over UDP. connect binds and protects a datagram socket, runs a key handshake,
 * sends readiness announcements and then loops over sealed datagrams; it returns once a valid
 * welcome arrives within 12 seconds. Data messages go through UdpFragments for reassembly and are
 * queued in a bounded channel that receive drains, while send fragments, seals and writes each
 * piece. All coroutines share one scope, and any error calls fail, which fails ready, closes the
 * channel and socket, and cancels the scope. send and sendControl need session to be set first, or
 * checkNotNull throws.
 */
package org.ixrafen

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

class UdpTunnel(
    private val endpoint: Endpoint,
    internal val trace: (TunnelStage) -> Unit = {},
    private val protect: (DatagramSocket) -> Boolean = { true },
) : VpnTunnel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val socket = DatagramSocket(null)
    internal val ready = CompletableDeferred<Welcome>()
    // Holds up to 256 packets; when it is full, the oldest is dropped so the receive loop never
    // suspends.
    private val incoming = Channel<ByteArray>(256, BufferOverflow.DROP_OLDEST)
    private val fragments = UdpFragments()

    @Volatile
    private var session: UdpCrypto.Session? = null

    @Volatile
    private var lastReceived = System.nanoTime()

    constructor(endpoint: Endpoint, protect: (DatagramSocket) -> Boolean) : this(endpoint, {}, protect)

    override suspend fun connect(expectedSlot: Int): Welcome {
        endpoint.validate()
        scope.launch {
            try {
                socket.bind(InetSocketAddress(0))
                trace(TunnelStage.SOCKET_BOUND)
                // A false result is traced as PROTECT_FAILED, then check throws
                // IllegalStateException, which the outer catch sends to fail.
                check(protect(socket).also { accepted -> if (!accepted) trace(TunnelStage.PROTECT_FAILED) }) {
                    "Could not protect UDP socket"
                }
                socket.connect(InetSocketAddress(endpoint.address, endpoint.port))
                trace(TunnelStage.UDP_CONNECTED)
                // A 600 ms timeout with 7 attempts bounds the handshake to about 4.2 seconds of
                // waiting.
                socket.soTimeout = 600
                val key = UdpCrypto.key(checkNotNull(endpoint.udpKey))
                val handshake = UdpCrypto.ClientHandshake(key)
                try {
                    repeat(7) {
                        // Once a session exists, the remaining iterations do nothing.
                        if (session != null) return@repeat
                        sendRaw(handshake.hello)
                        trace(TunnelStage.UDP_HELLO_SENT)
                        try {
                            val data = receiveRaw()
                            trace(TunnelStage.UDP_REPLY)
                            // A reply that finish rejects leaves session null, so the next attempt
                            // resends hello.
                            session = runCatching { handshake.finish(data) }.getOrNull()
                        } catch (_: SocketTimeoutException) {
                            Unit
                        }
                    }
                } finally {
                    // The key bytes are zeroed whether the handshake succeeds or throws.
                    key.fill(0)
                }
                if (session == null) throw SocketTimeoutException("UDP handshake timed out")
                trace(TunnelStage.UDP_KEYS_READY)
                // Announce readiness until the peer answers with a welcome.
                scope.launch {
                    try {
                        // Sends up to 10 ready messages 600 ms apart (about 6 s) and stops as soon
                        // as the welcome completes ready.
                        repeat(10) { if (ready.isCompleted) return@launch; sendControl(1); trace(TunnelStage.UDP_READY_SENT); delay(600) }
                    } catch (_: Exception) { fail() }
                }

                socket.soTimeout = 1_000
                while (isActive) {
                    val packet = try {
                        receiveRaw()
                    } catch (_: SocketTimeoutException) {
                        val quiet = System.nanoTime() - lastReceived
                        // Limit is 45 s in nanoseconds; with the 1 s receive timeout, it is
                        // checked about once per second of silence.
                        check(quiet < 45_000_000_000L) { "UDP peer timed out" }
                        continue
                    }
                    // Datagrams that fail to open are dropped without refreshing lastReceived.
                    val decoded = session?.open(packet) ?: continue
                    lastReceived = System.nanoTime()
                    // Message types: 2 welcome, 3 data, 6 close; others are ignored.
                    when (decoded[0]) {
                        // Data arriving before the welcome is discarded, and decode yields null
                        // while a packet is still incomplete.
                        3.toByte() -> if (ready.isCompleted) fragments.decode(decoded)?.let { incoming.trySend(it) }
                        2.toByte() -> {
                            require(decoded.size == 5)
                            val buffer = ByteBuffer.wrap(decoded)
                            buffer.get()
                            // Layout is type byte, unsigned version, unsigned slot, then an
                            // unsigned big-endian MTU; for example, 02 01 03 05 DC gives version
                            // 1, slot 3, MTU 1500.
                            val welcome = Welcome(buffer.get().toInt() and 255, buffer.get().toInt() and 255, buffer.short.toInt() and 65_535)
                            // Any mismatch throws IllegalArgumentException and ends in fail.
                            require(welcome.version == 1 && welcome.slot == expectedSlot && welcome.mtu == MTU)
                            trace(TunnelStage.UDP_WELCOME)
                            ready.complete(welcome)
                        }
                        6.toByte() -> throw IOException("UDP session closed")
                    }
                }
            } catch (error: Exception) {
                // After close or fail has cancelled the scope, isActive is false, so the shutdown
                // is not traced as a failure.
                if (isActive) trace(TunnelStage.failure(error))
                fail()
            }
        }

        // If fail completed ready first, await rethrows its IOException instead.
        val welcome = withTimeoutOrNull(12_000) { ready.await() } ?: run {
            trace(TunnelStage.TIMEOUT)
            throw IOException("VPN tunnel failed: UDP timeout")
        }
        // Keep-alive while the tunnel is up.
        scope.launch {
            try {
                while (isActive) {
                    delay(10_000)
                    // Type 4 every 10 s keeps traffic flowing while the tunnel is idle.
                    sendControl(4)
                }
            } catch (_: Exception) {
                fail()
            }
        }
        return welcome
    }

    override suspend fun send(packet: ByteArray) {
        for (message in fragments.encode(packet)) sendRaw(checkNotNull(session).seal(message))
    }

    override suspend fun receive(): ByteArray = incoming.receive()

    override fun close() {
        // The close notice is best effort and is sent before the socket closes; a missing session
        // or a send error is swallowed.
        runCatching { sendControl(6) }
        scope.cancel()
        socket.close()
        incoming.cancel()
        session?.destroy()
    }

    internal fun sendControl(type: Int) { sendRaw(checkNotNull(session).seal(byteArrayOf(type.toByte()))) }
    private fun sendRaw(bytes: ByteArray) = socket.send(DatagramPacket(bytes, bytes.size))
    private fun receiveRaw(): ByteArray {
        // Datagrams longer than 1233 bytes are truncated to that size.
        val packet = DatagramPacket(ByteArray(1233), 1233)
        socket.receive(packet)
        return packet.data.copyOf(packet.length)
    }

    // Can run more than once; repeated completion and close calls have no further effect.
    internal fun fail() {
        val error = IOException("VPN tunnel failed: UDP connection")
        ready.completeExceptionally(error)
        incoming.close(error)
        socket.close()
        scope.cancel()
    }

}
