/*
 * Unit tests for the packet codec, fragment reassembly, slot parsing, the session crypto, welcome
 * slot checks, and endpoint and profile validation. The helpers build minimal IPv4 and IPv6
 * headers whose addresses come from slotAddress. refused asserts IllegalArgumentException, the
 * exception the validators and codecs throw for bad input.
 */
package org.ixrafen

import java.security.GeneralSecurityException
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.ixrafen.stubs.IxrafenServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The framing, crypto, packet and profile rules the tunnels rely on. */
class RulesTest {
    /**
     * Minimal IPv4 header: byte 0 marks version 4 with a 20-byte header, bytes 2 and 3 hold the
     * total length, byte 9 holds protocol 17, the source is at 12 and the destination at 16.
     */
    private fun ipv4(size: Int, source: Int = 7, destination: Int = 2) = ByteArray(size).apply {
        this[0] = 0x45; this[2] = (size ushr 8).toByte(); this[3] = size.toByte(); this[9] = 17
        slotAddress(4, source).copyInto(this, 12); slotAddress(4, destination).copyInto(this, 16)
    }

    /**
     * A 40-byte IPv6 header plus 20 payload bytes: byte 5 is the low byte of the payload length,
     * the source starts at 8 and the destination at 24.
     */
    private fun ipv6(source: Int, destination: Int) = ByteArray(60).apply {
        this[0] = 0x60; this[5] = 20
        slotAddress(6, source).copyInto(this, 8); slotAddress(6, destination).copyInto(this, 24)
    }

    private fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block)

    /**
     * A random 32-byte key in unpadded base64url, 43 characters long, which is the form
     * UdpCrypto.key expects.
     */
    private val token = Base64.getUrlEncoder().withoutPadding().encodeToString(UdpCrypto.nonce())

    @Test fun packetCodecPadsToBucketsAndRefusesBadFrames() {
        // The pairs show a 4-byte overhead: 252 + 4 fits in 256, but 253 needs 512, and 1021 + 4
        // goes past 1024, so it pads to 1536.
        mapOf(20 to 256, 252 to 256, 253 to 512, 1020 to 1024, 1021 to 1536, 1280 to 1536).forEach { (size, bucket) ->
            val packet = ipv4(size)
            val frame = PacketCodec.encode(packet)
            assertEquals(bucket, frame.size)
            assertArrayEquals(packet, PacketCodec.decode(frame))
        }
        val frame = PacketCodec.encode(ipv4(100))
        // Changing byte 0 or byte 2, truncating to 255 bytes, or encoding a zero-filled 40-byte
        // packet must each be refused.
        refused { PacketCodec.decode(frame.copyOf().also { it[0] = 2 }) }
        refused { PacketCodec.decode(frame.copyOf().also { it[2] = 1 }) }
        refused { PacketCodec.decode(frame.copyOf(255)) }
        refused { PacketCodec.encode(ByteArray(40)) }
    }

    @Test fun fragmentsReassembleAndExpire() {
        var now = 0L
        val sender = UdpFragments()
        // now is the receiver's clock, set by hand below in milliseconds.
        val receiver = UdpFragments { now }
        val packet = ipv4(1200)
        val (first, second) = sender.encode(packet).also { assertEquals(2, it.size) }
        assertNull(receiver.decode(first))
        // A repeated first fragment is absorbed without error.
        assertNull(receiver.decode(first.copyOf()))
        now = 3_000
        assertArrayEquals(packet, receiver.decode(second))

        // A fresh encoding starts a new group. A copy of its first fragment with byte 20 changed
        // is refused rather than replacing it.
        val (changed, _) = sender.encode(packet)
        assertNull(receiver.decode(changed))
        refused { receiver.decode(changed.copyOf().also { it[20] = (it[20] + 1).toByte() }) }

        // early arrives at 3000 and late at 6001, so early's part has expired. late is then held
        // alone, and resending early completes the packet. The first pair, at 0 and 3000, still
        // joined.
        val (early, late) = sender.encode(packet)
        assertNull(receiver.decode(early))
        now = 6_001
        assertNull(receiver.decode(late))
        assertArrayEquals(packet, receiver.decode(early))
    }

    @Test fun packetInfoFindsSlots() {
        for (packet in listOf(ipv4(40, source = 7, destination = 2), ipv6(7, 2))) {
            val info = checkNotNull(PacketInfo.parse(packet))
            assertTrue(info.sourceIs(7))
            assertFalse(info.sourceIs(8))
            assertEquals(2, info.destinationSlot())
        }
        // Destination 255, byte 16 changed to 11, and an IPv6 destination starting 0xfe give no
        // slot. A total length of 41 on a 40-byte packet makes parse return null.
        assertNull(PacketInfo.parse(ipv4(40, destination = 255))!!.destinationSlot())
        assertNull(PacketInfo.parse(ipv4(40).also { it[16] = 11 })!!.destinationSlot())
        assertNull(PacketInfo.parse(ipv6(7, 2).also { it[24] = 0xfe.toByte() })!!.destinationSlot())
        assertNull(PacketInfo.parse(ipv4(40).also { it[3] = 41 }))
    }

    @Test fun udpCryptoSealsOnlyForTheSharedKey() {
        val key = UdpCrypto.key(token)
        val handshake = UdpCrypto.ClientHandshake(key)
        val clientNonce = handshake.hello.copyOf(32)
        assertArrayEquals(UdpCrypto.mac(key, clientNonce), handshake.hello.copyOfRange(32, 64))
        val serverNonce = UdpCrypto.nonce()
        // An all-zero proof must be rejected.
        assertThrows(GeneralSecurityException::class.java) { handshake.finish(serverNonce + ByteArray(32)) }
        val client = handshake.finish(serverNonce + UdpCrypto.mac(key, clientNonce, serverNonce))
        val server = UdpCrypto.session(key, clientNonce, serverNonce, client = false)
        val message = "hello".encodeToByteArray()
        // Each side opens what the other sealed, which shows that the two sides' keys are swapped.
        assertArrayEquals(message, server.open(client.seal(message)))
        assertArrayEquals(message, client.open(server.seal(message)))
        val sealed = client.seal(message)
        // Byte 10 lies inside the ciphertext, so changing it breaks the tag. A side cannot open
        // its own message, and a session built from another key fails too.
        assertNull(server.open(sealed.copyOf().also { it[10] = (it[10] + 1).toByte() }))
        assertNull(client.open(sealed))
        val otherKey = UdpCrypto.key(Base64.getUrlEncoder().withoutPadding().encodeToString(UdpCrypto.nonce()))
        assertNull(UdpCrypto.session(otherKey, clientNonce, serverNonce, client = false).open(sealed))
    }

    /**
     * The stub server welcomes slot 9 while the client expects slot 7, so every transport's
     * connect must fail.
     */
    @Test fun welcomeForAnotherSlotFailsToConnect() {
        IxrafenServer(slot = 9).start().use { server ->
            for (transport in listOf("https", "minecraft", "udp")) {
                val tunnel = createTunnel(server.endpoint(transport))
                assertTrue(transport, runCatching { runBlocking { tunnel.connect(7) } }.isFailure)
                tunnel.close()
            }
        }
    }

    @Test fun endpointRules() {
        val endpoint = Endpoint("vpn.example.test", "192.0.2.1", token)
        // IPv4 and IPv6 literals are accepted, including compressed and loopback forms, and the
        // udp transport is accepted once a udpKey is given.
        for (address in listOf("192.0.2.1", "2001:db8::1", "::1", "fd77:77:0:0:0:0:0:7")) endpoint.copy(address = address).validate()
        endpoint.copy(transport = "udp", udpKey = token).validate()
        // Refused: a host name as the address, an out-of-range or malformed literal, a host
        // starting with a dash, port 0, a 42-character token, path api, transport tcp, udp without
        // a key, a short udpKey, and a junk PEM.
        listOf(
            endpoint.copy(address = "vpn.example.test"), endpoint.copy(address = "256.0.0.1"),
            endpoint.copy(address = "1:2:3:4:5:6:7:8:9"), endpoint.copy(address = "1:::2"),
            endpoint.copy(host = "-vpn"), endpoint.copy(port = 0), endpoint.copy(token = token.drop(1)),
            endpoint.copy(path = "api"), endpoint.copy(transport = "tcp"), endpoint.copy(transport = "udp"),
            endpoint.copy(udpKey = "short"), endpoint.copy(caCertificatePem = "junk"),
        ).forEach { refused(it::validate) }
    }

    @Test fun profileRules() {
        val endpoint = Endpoint("vpn.example.test", "192.0.2.1", token)
        val profile = VpnProfile("home", "Home", 7, listOf(endpoint))
        fun json(p: VpnProfile) = profileJson.encodeToString(VpnProfile.serializer(), p)
        fun bundle(vararg p: VpnProfile) = profileJson.encodeToString(ProfileBundle.serializer(), ProfileBundle(p.toList()))
        assertEquals(profile, VpnProfile.parse(json(profile)))
        // Slots 1 and 255, a blank name, an id with a space, no endpoints, version 2, and a bad
        // endpoint address are each refused; slots 7 and 8 are accepted.
        listOf(
            profile.copy(slot = 1), profile.copy(slot = 255), profile.copy(name = " "), profile.copy(id = "a b"),
            profile.copy(endpoints = emptyList()), profile.copy(version = 2),
            profile.copy(endpoints = listOf(endpoint.copy(address = "vpn.example.test"))),
        ).forEach { refused { VpnProfile.parse(json(it)) } }
        refused { VpnProfile.parse("{") }

        // parseProfiles takes either a single profile or a bundle. A bundle with a repeated id, no
        // profiles, or an invalid member is refused, and both parsers refuse text padded past
        // MAX_PROFILE_BYTES.
        assertEquals(listOf(profile), parseProfiles(json(profile)))
        val other = profile.copy(id = "work", slot = 8)
        assertEquals(listOf(profile, other), parseProfiles(bundle(profile, other)))
        refused { parseProfiles(bundle(profile, profile.copy(slot = 8))) }
        refused { parseProfiles(bundle()) }
        refused { parseProfiles(bundle(profile, other.copy(slot = 1))) }
        refused { parseProfiles(json(profile) + " ".repeat(MAX_PROFILE_BYTES)) }
        refused { VpnProfile.parse(json(profile) + " ".repeat(MAX_PROFILE_BYTES)) }
    }
}
