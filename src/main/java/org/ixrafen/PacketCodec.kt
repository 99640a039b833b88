/*
 * Wraps validated IP packets in frames of one of four fixed sizes and unwraps them; both
 * directions run PacketInfo.parse and throw on malformed packets.
 */
package org.ixrafen

import kotlin.random.Random

object PacketCodec {
    private val buckets = listOf(256, 512, 1024, 1536)

    // Frame layout: two marker bytes, 16-bit packet length, packet, random padding up to the bucket size.
    fun encode(packet: ByteArray): ByteArray {
        require(PacketInfo.parse(packet) != null) { "Malformed IP packet" }
        // A 300-byte packet needs 304 bytes, so it gets the 512 bucket; parse caps packets at MTU,
        // so 1284 always fits 1536.
        val size = buckets.first { it >= packet.size + 4 }
        return Random.nextBytes(size).also {
            it[0] = 1
            it[1] = 1
            it[2] = (packet.size ushr 8).toByte()
            it[3] = packet.size.toByte()
            packet.copyInto(it, 4)
        }
    }

    fun decode(frame: ByteArray): ByteArray {
        require(frame.size in buckets && frame[0].toInt() == 1 && frame[1].toInt() == 1) { "Invalid packet frame" }
        val length = ((frame[2].toInt() and 255) shl 8) or (frame[3].toInt() and 255)
        // Bounds the length so copyOfRange stays inside the frame.
        require(length in 20..MTU && length + 4 <= frame.size) { "Invalid packet length" }
        return frame.copyOfRange(4, length + 4).also { require(PacketInfo.parse(it) != null) { "Malformed IP packet" } }
    }
}
