/*
 * Extracts the IP version and both addresses from a raw packet and matches them against
 * slotAddress values.
 */
package org.ixrafen

data class PacketInfo(val version: Int, val source: ByteArray, val destination: ByteArray) {
    fun sourceIs(slot: Int): Boolean = source.contentEquals(slotAddress(version, slot))

    fun destinationSlot(): Int? {
        val base = slotAddress(version, 0)
        if (!destination.copyOf(destination.size - 1).contentEquals(base.copyOf(base.size - 1))) return null
        return (destination.last().toInt() and 255).takeIf { it in 2..254 }
    }

    fun targetsTunnel(): Boolean =
        if (version == 4) destination.take(3) == listOf(10.toByte(), 77.toByte(), 0.toByte())
        else destination.take(8) == slotAddress(6, 1).take(8)

    companion object {
        fun parse(packet: ByteArray): PacketInfo? {
            if (packet.size !in 20..MTU) return null
            return when ((packet[0].toInt() ushr 4) and 15) {
                4 -> {
                    // The low nibble counts 32-bit words, so 5 means 20 bytes; the total length
                    // must equal the array size.
                    val headerLength = (packet[0].toInt() and 15) * 4
                    val total = ((packet[2].toInt() and 255) shl 8) or (packet[3].toInt() and 255)
                    if (headerLength !in 20..packet.size || total != packet.size) return null
                    PacketInfo(4, packet.copyOfRange(12, 16), packet.copyOfRange(16, 20))
                }
                6 -> {
                    if (packet.size < 40) return null
                    // The 40-byte fixed header plus payload length must equal the array size.
                    val payloadLength = ((packet[4].toInt() and 255) shl 8) or (packet[5].toInt() and 255)
                    if (40 + payloadLength != packet.size) return null
                    PacketInfo(6, packet.copyOfRange(8, 24), packet.copyOfRange(24, 40))
                }
                else -> null
            }
        }
    }
}
