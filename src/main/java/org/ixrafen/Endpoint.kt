/*
 * Holds the serializable connection settings for one endpoint. validate() throws
 * IllegalArgumentException at the first broken rule, and toString keeps the secrets out of logs.
 */
package org.ixrafen

import kotlinx.serialization.Serializable

@Serializable
data class Endpoint(
    val host: String,
    val address: String,
    val token: String,
    val port: Int = 443,
    val path: String = "/api/events",
    val caCertificatePem: String? = null,
    val transport: String = "https",
    val udpKey: String? = null
) {
    /**
     * Any transport other than the two named values gets the "HTTPS" label, even values that
     * validate() rejects.
     */
    val transportLabel: String
        get() = when (transport) {
            "minecraft" -> "Minecraft TCP"
            "udp" -> "Encrypted UDP"
            else -> "HTTPS"
        }

    /**
     * Leaves out token, udpKey, path and caCertificatePem.
     */
    override fun toString(): String =
        "Endpoint(host=$host, address=$address, port=$port, transport=$transport, credentials=[redacted])"

    fun validate() {
        require(transport in listOf("https", "minecraft", "udp")) { "Unsupported transport" }
        // Allows 1 to 253 characters that start and end alphanumeric.
        require(host.matches(Regex("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?"))) { "Invalid TLS hostname" }
        require(isIpv4(address) || isIpv6(address)) { "Bootstrap address must be an IP literal" }
        require(port in 1..65535) { "Invalid port" }
        // 43 unpadded base64url characters carry 43 × 6 = 258 bits, enough for 256.
        require(token.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Expected a 256-bit access token" }
        require(path.matches(Regex("/[A-Za-z0-9/_-]{1,120}"))) { "Invalid WebSocket path" }
        // && binds tighter than ||, so null passes, and any other value must fit both checks.
        require(
            caCertificatePem == null || caCertificatePem.length <= 8192 &&
                caCertificatePem.startsWith("-----BEGIN CERTIFICATE-----")
        ) { "Invalid CA certificate" }
        require(udpKey == null || udpKey.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Invalid UDP key" }
        // udpKey is optional for the other transports.
        require(transport != "udp" || udpKey != null) { "Encrypted UDP needs its own access key" }
    }
}
