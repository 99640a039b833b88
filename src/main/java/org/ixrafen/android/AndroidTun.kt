/*
 * Wraps a VPN interface descriptor as a PacketDevice and runs its blocking system calls on the IO
 * dispatcher. read waits on poll, reads one packet into a buffer and returns a copy trimmed to the
 * bytes read. write sends one packet in a single call. close releases the descriptor that both
 * calls use.
 */
package org.ixrafen.android

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.ixrafen.PacketDevice

class AndroidTun(private val descriptor: ParcelFileDescriptor) : PacketDevice {
    override suspend fun read(): ByteArray = withContext(Dispatchers.IO) {
        val poll = StructPollfd()
        poll.fd = descriptor.fileDescriptor
        poll.events = OsConstants.POLLIN.toShort()
        val buffer = ByteArray(1281)
        while (true) {
            currentCoroutineContext().ensureActive()
            try {
                // Short poll timeout so that cancellation is noticed between waits.
                if (Os.poll(arrayOf(poll), 100) != 0) {
                    val size = Os.read(descriptor.fileDescriptor, buffer, 0, buffer.size)
                    // A zero-byte read means end of file, so it is raised as IllegalStateException
                    // instead of being returned as an empty packet.
                    check(size > 0) { "VPN interface closed" }
                    return@withContext buffer.copyOf(size)
                }
            } catch (error: ErrnoException) {
                // Would-block and interrupted calls loop back to poll again, and any other errno
                // propagates to the caller.
                if (error.errno != OsConstants.EAGAIN && error.errno != OsConstants.EINTR) throw error
            }
        }
        @Suppress("UNREACHABLE_CODE")
        error("unreachable")
    }

    override suspend fun write(packet: ByteArray) = withContext(Dispatchers.IO) {
        // A short write counts as a failure just like an error.
        check(Os.write(descriptor.fileDescriptor, packet, 0, packet.size) == packet.size) {
            "VPN packet write failed"
        }
    }

    override fun close() {
        descriptor.close()
    }
}
