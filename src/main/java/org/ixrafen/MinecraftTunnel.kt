/*
 * Carries VPN packets over one TCP socket. connect launches a reader coroutine that dials, sends
 * the handshake and hello, builds a UdpCrypto session from the reply, sends the ready message and
 * then loops over sealed messages. A valid welcome completes ready, which connect awaits for up to
 * 12 seconds. Later data messages feed the channel that receive drains. Any reader error reaches
 * fail, which fails a pending connect and closes the channel and the socket.
 */
package org.ixrafen

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Tunnels over a TCP connection framed as Minecraft protocol packets (VarInt length, VarInt
 * packet id, data). It opens with a Minecraft handshake packet (id 0); every later packet has id 1
 * and carries one tunnel message: first the UdpCrypto hello and reply, keyed by the endpoint's
 * token, then sealed messages of UdpTunnel's types (1 ready, 2 welcome, 3 data, 6 close).
 */
class MinecraftTunnel(
    private val endpoint: Endpoint,
    private val trace: (TunnelStage) -> Unit = {},
    private val protect: (Socket) -> Boolean = { true },
) : VpnTunnel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Holds up to 64 decoded packets. When it is full, the reader suspends in send and stops
    // reading the socket until receive takes one.
    private val incoming = Channel<ByteArray>(64)
    // Completed once, either by the first valid welcome or exceptionally by fail. connect waits on
    // it, and the reader uses it to gate data messages.
    private val ready = CompletableDeferred<Welcome>()

    @Volatile
    private var closing = false

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var session: UdpCrypto.Session? = null

    override suspend fun connect(expectedSlot: Int): Welcome {
        endpoint.validate()
        scope.launch {
            try {
                // The socket is stored before dialing so that close can shut it while connect is
                // still blocked.
                val connection = ProtectedSocketFactory(protect, trace).createSocket().also { socket = it }
                connection.connect(InetSocketAddress(endpoint.address, endpoint.port), 12_000)
                connection.tcpNoDelay = true
                trace(TunnelStage.TCP_CONNECTED)
                val input = DataInputStream(connection.getInputStream().buffered())
                // Handshake body: the VarInt protocol version, then the host as a VarInt length
                // and its UTF-8 bytes, then the port as two big-endian bytes (write keeps only the
                // low 8 bits of its int), then VarInt 2. For example, port 443 gives the bytes
                // 0x01 0xBB.
                writePacket(0, ByteArrayOutputStream().apply {
                    writeVarInt(PROTOCOL_VERSION)
                    endpoint.host.encodeToByteArray().let { writeVarInt(it.size); write(it) }
                    write(endpoint.port ushr 8); write(endpoint.port)
                    writeVarInt(2)
                }.toByteArray())
                trace(TunnelStage.MINECRAFT_HANDSHAKE_SENT)
                // The decoded token is wiped in finally whether the handshake succeeds or throws;
                // the session keeps only keys derived from it.
                val key = UdpCrypto.key(endpoint.token)
                try {
                    val handshake = UdpCrypto.ClientHandshake(key)
                    writePacket(1, handshake.hello)
                    trace(TunnelStage.MINECRAFT_HELLO_SENT)
                    // finish throws GeneralSecurityException for a reply of the wrong length or
                    // with a bad proof, and fail wraps that in an IOException.
                    session = handshake.finish(readPacket(input))
                } finally {
                    key.fill(0)
                }
                trace(TunnelStage.MINECRAFT_KEYS_READY)
                sendMessage(byteArrayOf(1))
                while (true) {
                    // A message that does not open ends the tunnel instead of being skipped. Types
                    // other than 2, 3 and 6 are ignored.
                    val message = session?.open(readPacket(input)) ?: throw IOException("Minecraft tunnel message did not authenticate")
                    when (message[0]) {
                        // Data that arrives before the welcome is dropped, so receive never yields
                        // packets from before ready completed.
                        3.toByte() -> if (ready.isCompleted) incoming.send(PacketCodec.decode(message.copyOfRange(1, message.size)))
                        2.toByte() -> {
                            // The same 5-byte welcome and checks as UdpTunnel.
                            require(message.size == 5)
                            val buffer = ByteBuffer.wrap(message, 1, 4)
                            // Bytes 1 to 4 are the version, the slot and an unsigned big-endian
                            // 16-bit MTU. For example, 01 07 05 00 gives version 1, slot 7 and MTU
                            // 1280.
                            val welcome = Welcome(buffer.get().toInt() and 255, buffer.get().toInt() and 255, buffer.short.toInt() and 65_535)
                            // A mismatch throws IllegalArgumentException, which reaches fail, so
                            // connect fails at once instead of waiting out its timeout.
                            require(welcome.version == 1 && welcome.slot == expectedSlot && welcome.mtu == MTU)
                            trace(TunnelStage.MINECRAFT_WELCOME)
                            ready.complete(welcome)
                        }
                        6.toByte() -> throw IOException("Minecraft session closed")
                    }
                }
            } catch (error: Exception) {
                // close() sets closing first, so its own shutdown is not traced as a failure.
                if (!closing) trace(TunnelStage.failure(error))
                fail(error)
            }
        }
        // If the reader failed first, await rethrows its IOException. Only a real timeout takes
        // the run branch, which closes everything.
        return withTimeoutOrNull(12_000) { ready.await() } ?: run {
            trace(TunnelStage.TIMEOUT)
            close()
            throw IOException("Minecraft tunnel failed: connection timeout")
        }
    }

    override suspend fun send(packet: ByteArray) = withContext(Dispatchers.IO) {
        sendMessage(byteArrayOf(3) + PacketCodec.encode(packet))
    }

    // After fail, once any buffered packets are drained, this throws the failure; after close it
    // throws a cancellation.
    override suspend fun receive(): ByteArray = incoming.receive()

    override fun close() {
        closing = true
        // Best effort: the session may not exist yet or the socket may be closed.
        runCatching { sendMessage(byteArrayOf(6)) }
        // Closing the socket is what unblocks the reader's blocking read; cancelling the scope
        // alone cannot interrupt it.
        socket?.close()
        scope.cancel()
        incoming.cancel()
        session?.destroy()
    }

    private fun fail(error: Exception) {
        // Non-IO errors, such as the welcome checks' IllegalArgumentException, are wrapped so that
        // connect and receive always throw an IOException.
        val failure = error as? IOException ?: IOException("Minecraft tunnel failed", error)
        ready.completeExceptionally(failure)
        incoming.close(failure)
        socket?.close()
    }

    private fun sendMessage(plain: ByteArray) = writePacket(1, checkNotNull(session).seal(plain))

    // Synchronized on the stream so that frames written from send, close and the reader never
    // interleave.
    private fun writePacket(id: Int, data: ByteArray) {
        val output = checkNotNull(socket).getOutputStream()
        synchronized(output) { output.write(frame(id, data)); output.flush() }
    }

    companion object {
        /** The protocol version a Minecraft 1.21 client announces. */
        const val PROTOCOL_VERSION = 767

        internal fun frame(id: Int, data: ByteArray): ByteArray {
            // The length prefix counts the id VarInt and the data. For example, id 1 with 3 data
            // bytes gives the frame 04 01 followed by the data.
            val body = ByteArrayOutputStream().apply { writeVarInt(id); write(data) }.toByteArray()
            return ByteArrayOutputStream().apply { writeVarInt(body.size); write(body) }.toByteArray()
        }

        /** Reads one packet with the given one-byte id and gives its data; a sealed data message is at most 1561 bytes. */
        internal fun readPacket(input: DataInputStream, id: Int = 1): ByteArray {
            val length = readVarInt(input)
            // 2 is the smallest possible packet: a one-byte id and one data byte. Oversized
            // lengths are refused before the body is allocated.
            if (length !in 2..2048) throw IOException("Invalid Minecraft packet length")
            val body = ByteArray(length).also(input::readFully)
            if (body[0].toInt() != id) throw IOException("Unexpected Minecraft packet")
            return body.copyOfRange(1, length)
        }

        private fun readVarInt(input: DataInputStream): Int {
            var value = 0
            // Reads at most five bytes of 7 bits each, low bits first. For example, 0xAC 0x02
            // gives 44 or (2 shl 7) = 300. A fifth byte with its high bit set throws.
            for (shift in 0 until 35 step 7) {
                val byte = input.readUnsignedByte()
                value = value or ((byte and 0x7f) shl shift)
                if (byte and 0x80 == 0) return value
            }
            throw IOException("VarInt too long")
        }

        private fun OutputStream.writeVarInt(value: Int) {
            var rest = value
            // Writes 7 bits at a time, with the high bit marking that more follow; ushr makes a
            // negative value take five bytes. 300 gives 0xAC 0x02.
            while (rest and 0x7f.inv() != 0) {
                write((rest and 0x7f) or 0x80)
                rest = rest ushr 7
            }
            write(rest)
        }
    }
}
