/*
 * Shared constants plus profile parsing and address helpers: parseProfiles turns JSON text into
 * validated VpnProfile lists, slotAddress builds per-slot tunnel addresses, and isIpv4 and isIpv6
 * check address text.
 */
package org.ixrafen

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

const val MTU = 1280
const val MAX_PROFILE_BYTES = 64 * 1024
const val TUN_NAME = ""
val profileJson = Json { prettyPrint = true }

fun parseProfiles(text: String): List<VpnProfile> {
    require(text.encodeToByteArray().size <= MAX_PROFILE_BYTES) { "Profile exceeds 64 KiB" }
    // A top-level profiles key selects the bundle form, which must be version 1; otherwise the
    // whole text is one profile.
    val profiles = if (profileJson.parseToJsonElement(text).jsonObject.containsKey("profiles")) {
        profileJson.decodeFromString<ProfileBundle>(text).also { require(it.version == 1) }.profiles
    } else {
        listOf(VpnProfile.parse(text))
    }
    require(profiles.size in 1..16 && profiles.map { it.id }.distinct().size == profiles.size) { "Invalid profile bundle" }
    profiles.forEach { it.validate() }
    return profiles
}

/**
 * Any version other than 4 gets the IPv6 layout.
 */
fun slotAddress(version: Int, slot: Int): ByteArray = when (version) {
    4 -> byteArrayOf(10, 77, 0, slot.toByte())
    // fd77:77::slot
    else -> ByteArray(16).also { it[0] = 0xfd.toByte(); it[1] = 0x77; it[3] = 0x77; it[15] = slot.toByte() }
}

fun isIpv4(value: String): Boolean = value.split('.').let { parts ->
    parts.size == 4 && parts.all { it.matches(Regex("[0-9]{1,3}")) && it.toInt() in 0..255 }
}

fun isIpv6(value: String): Boolean {
    if (value.count { it == ':' } < 2 || value.any { it !in "0123456789abcdefABCDEF:" }) return false
    if (value.windowed(3).any { it == ":::" }) return false
    val compressed = value.split("::")
    if (compressed.size > 2) return false
    if (value.startsWith(':') && !value.startsWith("::")) return false
    if (value.endsWith(':') && !value.endsWith("::")) return false
    // Empty pieces from :: are dropped, so fd77:77::5 gives three groups, allowed because ::
    // stands for the rest, while an uncompressed address needs exactly 8.
    val groups = value.split(':').filter(String::isNotEmpty)
    if (groups.any { it.length > 4 }) return false
    return if (value.contains("::")) groups.size < 8 else groups.size == 8
}
