/*
 * Copies a content-resolver stream into memory with a bounded read, rejects unopenable or
 * oversized input, and parses the decoded text as profiles.
 */
package org.ixrafen.android

import android.net.Uri

import java.io.ByteArrayOutputStream

import org.ixrafen.MAX_PROFILE_BYTES
import org.ixrafen.VpnProfile
import org.ixrafen.parseProfiles

// Reads at most one byte past the 64 KiB limit so oversized files are rejected.
suspend fun readProfiles(activity: MainActivity, uri: Uri): List<VpnProfile> {
    val bytes = activity.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (output.size() <= MAX_PROFILE_BYTES) {
            // With 10 bytes left under the limit, this requests at most 11, so one overflow byte
            // is still read.
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_PROFILE_BYTES + 1 - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: error("Cannot open profile")
    // Only input that reached that extra byte fails this check.
    require(bytes.size <= MAX_PROFILE_BYTES) { "Profile exceeds 64 KiB" }
    return parseProfiles(bytes.decodeToString())
}
