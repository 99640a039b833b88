/*
 * Implements the keyed handshake and the per-direction AES-GCM sealing used by the tunnels. A
 * ClientHandshake sends a random nonce with its MAC, checks the server's reply, and derives a
 * Session. The Session's two keys are MACs over a label and both nonces. seal numbers each message
 * with a counter that becomes the GCM nonce, while open returns null on any failure instead of
 * throwing.
 */
package org.ixrafen

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The encrypted session of the udp and minecraft transports.
 *
 * hello = client nonce (32) + HMAC-SHA256(key, client nonce); reply = server nonce (32) +
 * HMAC-SHA256(key, client nonce + server nonce). Each direction has its own AES-256-GCM key,
 * HMAC-SHA256(key, label + client nonce + server nonce). A sealed message is an 8-byte counter,
 * which makes the GCM nonce, followed by the ciphertext and its 16-byte tag.
 */
object UdpCrypto {
    private const val NONCE = 32
    private val random = SecureRandom()

    /** Decodes a 43-character base64url key to its 32 bytes. */
    fun key(text: String): ByteArray =
        Base64.getUrlDecoder().decode(text).also { require(it.size == 32) { "Expected a 256-bit key" } }

    /**
     * Each part is fed in order with no separator or length, so the MAC covers their plain
     * concatenation.
     */
    internal fun mac(key: ByteArray, vararg parts: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            parts.forEach(::update)
            doFinal()
        }

    internal fun session(key: ByteArray, clientNonce: ByteArray, serverNonce: ByteArray, client: Boolean): Session {
        val up = mac(key, "ixrafen client".encodeToByteArray(), clientNonce, serverNonce)
        val down = mac(key, "ixrafen server".encodeToByteArray(), clientNonce, serverNonce)
        // The client sends with the client-labelled key and receives with the server one. The
        // server side swaps them, so each side's send key is the other's receive key.
        return if (client) Session(up, down) else Session(down, up)
    }

    internal fun nonce(): ByteArray = ByteArray(NONCE).also(random::nextBytes)

    class ClientHandshake(private val key: ByteArray) {
        private val clientNonce = nonce()
        // 64 bytes: the 32-byte nonce followed by its 32-byte MAC under the shared key.
        val hello: ByteArray = clientNonce + mac(key, clientNonce)

        /** Throws unless the reply proves that the server holds the same key. */
        fun finish(reply: ByteArray): Session {
            if (reply.size != 2 * NONCE) throw GeneralSecurityException("Invalid handshake reply")
            val serverNonce = reply.copyOf(NONCE)
            val proof = mac(key, clientNonce, serverNonce)
            // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(proof, reply.copyOfRange(NONCE, reply.size))) {
                throw GeneralSecurityException("Handshake reply does not authenticate")
            }
            return session(key, clientNonce, serverNonce, client = true)
        }
    }

    class Session(private val sendKey: ByteArray, private val receiveKey: ByteArray) {
        /**
         * Shared by concurrent seal calls, so it is read and advanced only under the session's
         * lock.
         */
        private var counter = 0L

        fun seal(plain: ByteArray): ByteArray {
            // Numbering starts at 0, and each call takes a distinct number, so no GCM nonce is
            // reused under sendKey.
            val sequence = synchronized(this) { counter++ }
            val header = ByteBuffer.allocate(8).putLong(sequence).array()
            return header + cipher(Cipher.ENCRYPT_MODE, sendKey, header).doFinal(plain)
        }

        /** Null when the packet does not authenticate under the receive key. */
        fun open(packet: ByteArray): ByteArray? {
            // 24 bytes is the smallest valid packet: the 8-byte counter plus the 16-byte tag.
            if (packet.size < 8 + 16) return null
            return try {
                cipher(Cipher.DECRYPT_MODE, receiveKey, packet.copyOf(8)).doFinal(packet, 8, packet.size - 8)
            } catch (_: GeneralSecurityException) {
                null
            }
        }

        fun destroy() {
            sendKey.fill(0)
            receiveKey.fill(0)
        }

        private fun cipher(mode: Int, key: ByteArray, header: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // 12-byte GCM nonce: four zero bytes, then the counter.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ByteArray(4) + header))
        }
    }
}
