/*
 * Runs a one-shot tunnel probe. It reads a size-capped profile from stdin, connects to the
 * profile's first endpoint, and sends 16 hand-built IPv4/UDP DNS packets, allowing 5 seconds for
 * each reply. The counters grow as replies arrive, so a run that fails partway still reports its
 * progress in one JSON Result line and then exits with status 2. checkData wraps a single exchange
 * and turns a timeout into false.
 */
package org.ixrafen

import java.io.ByteArrayOutputStream
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TunnelProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        val started = System.nanoTime()
        var replies = 0
        var bytes = 0
        var tunnel: VpnTunnel? = null
        var transport = "unknown"
        val result = try {
            // Read at most MAX_PROFILE_BYTES + 1 bytes of the profile from stdin
            val stream = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            // Reading stops at end of input or once more than MAX_PROFILE_BYTES have arrived; the
            // one extra byte keeps oversized input apart from input of exactly the limit.
            while (stream.size() <= MAX_PROFILE_BYTES) {
                val read = System.`in`.read(buffer, 0, minOf(buffer.size, MAX_PROFILE_BYTES + 1 - stream.size()))
                if (read < 0) break
                stream.write(buffer, 0, read)
            }
            val profile = VpnProfile.parse(String(stream.toByteArray(), Charsets.UTF_8))
            // An empty endpoint list throws here, and the catch turns that into a failed Result.
            val endpoint = profile.endpoints.first()
            transport = endpoint.transport
            val connection = createTunnel(endpoint)
            // The tunnel is stored before connect so that finally closes it even when connect or
            // an exchange throws.
            tunnel = connection
            runBlocking {
                connection.connect(profile.slot)
                repeat(16) {
                    // Each query gets its own DNS id, 0x4100 to 0x410F, so a late reply to an
                    // earlier query is skipped.
                    bytes += withTimeout(5_000) { dnsExchange(connection, profile.slot, 0x4100 + it) }
                    replies += 1
                }
            }
            Result(transport, true, replies, bytes, (System.nanoTime() - started) / 1_000_000)
        } catch (error: Exception) {
            Result(transport, false, replies, bytes, (System.nanoTime() - started) / 1_000_000, error.javaClass.simpleName)
        } finally {
            tunnel?.close()
        }
        println(Json.encodeToString(result))
        if (!result.success) exitProcess(2)
    }

    suspend fun checkData(tunnel: VpnTunnel, slot: Int, sent: () -> Unit) = withTimeoutOrNull(5_000) {
        dnsExchange(tunnel, slot, 0x4100, sent)
        true
    } ?: false

    suspend fun dnsExchange(tunnel: VpnTunnel, slot: Int, id: Int, sent: () -> Unit = {}): Int {
        tunnel.send(dnsQuery(slot, id))
        sent()
        while (true) {
            // The offsets assume a 20-byte IPv4 header: byte 9 is the protocol, 20 the UDP source
            // port, and 28 the DNS id. Packets that don't match are dropped, so only the caller's
            // timeout ends this loop.
            val p = tunnel.receive()
            // UDP reply from port 53 carrying our DNS id
            if (p.size >= 40 && p[9].toInt() == 17 && u16(p, 20) == 53 && u16(p, 28) == id) {
                // Must be a response with RCODE 0
                require(p[30].toInt() and 0x80 != 0 && p[31].toInt() and 0xf == 0)
                // The size counts the IP and UDP headers too.
                return p.size
            }
        }
    }
    /**
     * The masks stop negative bytes from sign-extending.
     */
    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 255 shl 8) or (b[o + 1].toInt() and 255)
    private fun put16(b: ByteArray, o: Int, v: Int) { b[o] = (v ushr 8).toByte(); b[o + 1] = v.toByte() }
    private fun dnsQuery(slot: Int, id: Int): ByteArray {
        // Root DNSKEY query with an EDNS0 OPT record (UDP size 1232, DO bit set)
        val q = byteArrayOf(0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 48, 0, 1, 0, 0, 41, 4, -48, 0, 0, -128, 0, 0, 0)
        var s = 0
        put16(q, 0, id)
        val p = ByteArray(56); p[0] = 0x45
        // The total length is 56 (20 IP + 8 UDP + 28 DNS). The IP identification reuses the DNS
        // id.
        put16(p, 2, p.size); put16(p, 4, id); p[6] = 64; p[8] = 64; p[9] = 17
        slotAddress(4, slot).copyInto(p, 12); repeat(4) { p[16 + it] = 1 }
        // The UDP length is 36 (8 + 28), and the UDP checksum is left at zero.
        put16(p, 20, 0x9eaf); put16(p, 22, 53); put16(p, 24, 36)
        q.copyInto(p, 28)
        // IPv4 header checksum
        for (i in 0 until 20 step 2) s += u16(p, i)
        // The carries fold back into 16 bits, and the checksum field is still zero while the
        // header is summed.
        while (s ushr 16 != 0) s = (s and 0xffff) + (s ushr 16)
        put16(p, 10, s.inv() and 0xffff)
        return p
    }
    @Serializable
    data class Result(
        val transport: String,
        val success: Boolean,
        val replies: Int,
        val receivedBytes: Int,
        val elapsedMs: Long,
        val failure: String? = null,
    )
}
