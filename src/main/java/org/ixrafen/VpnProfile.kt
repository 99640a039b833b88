/*
 * Holds a serializable VPN profile whose slot yields fixed tunnel addresses. parse checks the
 * UTF-8 byte size, decodes with profileJson, then runs validate, which also checks each endpoint.
 */
package org.ixrafen

import kotlinx.serialization.Serializable

/**
 * Profile data contract.
 *
 * The parser rejects input over 64 KiB and validates the decoded profile,
 * including the number of endpoints and each endpoint.
 */
@Serializable
data class VpnProfile(
    val id: String,
    val name: String,
    val slot: Int,
    val endpoints: List<Endpoint>,
    val version: Int = 1,
) {
    val ipv4: String get() = "10.77.0.$slot"
    /**
     * Slot 200 gives fd77:77::c8, since the slot is written in hex.
     */
    val ipv6: String get() = "fd77:77::${slot.toString(16)}"

    fun validate() {
        require(version == 1) { "Unsupported profile version" }
        require(id.matches(Regex("[A-Za-z0-9-]{1,64}"))) { "Invalid profile ID" }
        require(name.isNotBlank() && name.length <= 80 && name.none(Char::isISOControl)) { "Invalid profile name" }
        require(slot in 2..254) { "Client slot must be 2–254" }
        require(endpoints.size in 1..8) { "A profile needs 1–8 endpoints" }
        endpoints.forEach(Endpoint::validate)
    }

    companion object {
        fun parse(text: String): VpnProfile {
            // Counts UTF-8 bytes, not characters, so multibyte text hits the limit sooner.
            require(text.encodeToByteArray().size <= MAX_PROFILE_BYTES) { "Profile exceeds 64 KiB" }
            return profileJson.decodeFromString<VpnProfile>(text).apply { validate() }
        }
    }
}
