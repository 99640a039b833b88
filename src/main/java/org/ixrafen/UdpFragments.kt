/*
 * Splits a codec-encoded packet into UDP fragments of at most 1024 body bytes, each with a
 * nine-byte header, and reassembles incoming fragments into the decoded packet. Both methods
 * synchronize on the instance. Decode holds partial assemblies in an insertion-ordered map keyed
 * by fragment id. It drops entries older than 3000 clock units and evicts the oldest once 64 are
 * held. A packet is returned only after every index has arrived.
 */
package org.ixrafen

import java.nio.ByteBuffer

class UdpFragments(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    companion object {
        private const val CHUNK = 1024
    }
    private data class Assembly(val size: Int, val parts: Array<ByteArray?>, val created: Long)
    private var next = 0
    private val pending = linkedMapOf<Int, Assembly>()

    @Synchronized fun encode(packet: ByteArray): List<ByteArray> {
        val e = PacketCodec.encode(packet)
        val id = next++
        val n = (e.size + CHUNK - 1) / CHUNK
        return List(n) { i ->
            val from = i * CHUNK
            val body = e.copyOfRange(from, minOf(e.size, from + CHUNK))
            // Header: type (3), fragment id, index, count, total encoded size
            ByteBuffer.allocate(9 + body.size)
                .put(3.toByte()).putInt(id).put(i.toByte()).put(n.toByte()).putShort(e.size.toShort())
                .put(body).array()
        }
    }

    @Synchronized
    fun decode(plain: ByteArray): ByteArray? {
        require(plain.size in 10..<(9 + CHUNK + 1) && plain[0] == 3.toByte()) { "Invalid UDP fragment" }
        val buffer = ByteBuffer.wrap(plain)
        buffer.get()
        val id = buffer.int
        val index = buffer.get().toInt() and 255
        val count = buffer.get().toInt() and 255
        val totalSize = buffer.short.toInt() and 65535
        // Only these four encoded sizes pass, so count is 1 or 2 and must match the ceiling of
        // totalSize over CHUNK.
        require(totalSize in setOf(256, 512, 1024, 1536) && count == (totalSize + CHUNK - 1) / CHUNK && index < count)
        val expectedBody = minOf(CHUNK, totalSize - index * CHUNK)
        require(buffer.remaining() == expectedBody)
        val now = clock()
        pending.entries.removeAll { now - it.value.created > 3_000 }
        // The linked map keeps insertion order, so the first key is the oldest assembly.
        if (id !in pending && pending.size >= 64) pending.remove(pending.keys.first())
        val parts = pending.getOrPut(id) { Assembly(totalSize, arrayOfNulls(count), now) }
        require(parts.size == totalSize && parts.parts.size == count)
        val body = ByteArray(expectedBody)
        buffer.get(body)
        // A repeated fragment is accepted only when its bytes equal the stored copy.
        require(parts.parts[index] == null || parts.parts[index].contentEquals(body))
        parts.parts[index] = body
        if (parts.parts.any { it == null }) return null
        pending.remove(id)
        val encoded = ByteArray(totalSize)
        parts.parts.forEachIndexed { fragmentIndex, part -> checkNotNull(part).copyInto(encoded, fragmentIndex * CHUNK) }
        return PacketCodec.decode(encoded)
    }
}
