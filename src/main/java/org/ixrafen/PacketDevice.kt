/*
 * Suspending read and write of whole packets, plus close.
 */
package org.ixrafen

interface PacketDevice {
    fun close()

    suspend fun read(): ByteArray

    suspend fun write(packet: ByteArray)
}
