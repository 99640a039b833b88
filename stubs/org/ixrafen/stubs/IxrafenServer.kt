// The stand-in for the Ixrafen server, for tests and manual runs. The real server routes other
// machines' traffic and is not rebuilt here: this one serves the three transports (https,
// minecraft, udp) on 127.0.0.1 and answers only IPv4 UDP DNS queries.
package org.ixrafen.stubs

import java.io.DataInputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.ixrafen.Endpoint
import org.ixrafen.MinecraftTunnel
import org.ixrafen.PacketCodec
import org.ixrafen.PacketInfo
import org.ixrafen.UdpCrypto
import org.ixrafen.UdpFragments
import org.ixrafen.VpnProfile
import org.ixrafen.profileJson

class IxrafenServer(val host: String = "vpn.ixrafen.test", val slot: Int = 7) : java.io.Closeable {
    val token: String = secret()
    val udpKey: String = secret()
    private val held = HeldCertificate.Builder().addSubjectAlternativeName(host).build()
    val certificatePem: String = held.certificatePem()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val https = MockWebServer()
    private val tcp = ServerSocket()
    private val udp = DatagramSocket(null)
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    private val peers = HashMap<SocketAddress, Pair<UdpCrypto.Session, UdpFragments>>()
    private val welcome get() = byteArrayOf(2, 1, slot.toByte(), 0x05, 0x00)

    fun start(): IxrafenServer {
        https.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        https.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path != PATH -> MockResponse().setResponseCode(404)
                request.getHeader("Authorization") != "Bearer $token" -> MockResponse().setResponseCode(401)
                else -> MockResponse().withWebSocketUpgrade(socketListener)
            }
        }
        https.start(loopback, 0)
        tcp.bind(InetSocketAddress(loopback, 0))
        udp.bind(InetSocketAddress(loopback, 0))
        thread(isDaemon = true, name = "stand-in minecraft") {
            while (!tcp.isClosed) runCatching { tcp.accept() }.getOrNull()?.let { s ->
                clients += s
                thread(isDaemon = true) { runCatching { serveMinecraft(s) }; s.close(); clients -= s }
            }
        }
        thread(isDaemon = true, name = "stand-in udp") { runCatching { while (true) serveUdp() } }
        return this
    }

    fun endpoint(transport: String) = Endpoint(
        host, "127.0.0.1", token,
        port = when (transport) { "https" -> https.port; "minecraft" -> tcp.localPort; else -> udp.localPort },
        path = PATH, caCertificatePem = certificatePem.takeIf { transport == "https" }, transport = transport,
        udpKey = udpKey.takeIf { transport == "udp" },
    )

    fun profile(vararg transports: String) = VpnProfile("stand-in", "Stand-in server", slot, transports.map(::endpoint))

    override fun close() {
        runCatching { https.shutdown() }
        tcp.close()
        udp.close()
        clients.forEach(Socket::close)
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send("""{"version":1,"slot":$slot,"mtu":1280}""")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            runCatching { reply(PacketCodec.decode(bytes.toByteArray())) }.getOrNull()
                ?.let { webSocket.send(PacketCodec.encode(it).toByteString()) }
        }
    }

    private fun serveMinecraft(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = socket.getOutputStream()
        MinecraftTunnel.readPacket(input, 0)
        val (answer, session) = accept(UdpCrypto.key(token), MinecraftTunnel.readPacket(input)) ?: return
        fun send(id: Int, data: ByteArray) = output.run { write(MinecraftTunnel.frame(id, data)); flush() }
        send(1, answer)
        while (true) {
            val message = session.open(MinecraftTunnel.readPacket(input)) ?: return
            when (message[0].toInt()) {
                1 -> send(1, session.seal(welcome))
                3 -> runCatching { reply(PacketCodec.decode(message.copyOfRange(1, message.size))) }.getOrNull()
                    ?.let { send(1, session.seal(byteArrayOf(3) + PacketCodec.encode(it))) }
                6 -> return
            }
        }
    }

    private fun serveUdp() {
        val packet = DatagramPacket(ByteArray(2048), 2048).also(udp::receive)
        val data = packet.data.copyOf(packet.length)
        val peer = packet.socketAddress
        fun send(bytes: ByteArray) = udp.send(DatagramPacket(bytes, bytes.size, peer))
        if (data.size == 64) accept(UdpCrypto.key(udpKey), data)?.let { (answer, session) ->
            peers[peer] = session to UdpFragments()
            return send(answer)
        }
        val (session, fragments) = peers[peer] ?: return
        val message = session.open(data) ?: return
        when (message[0].toInt()) {
            1 -> send(session.seal(welcome))
            3 -> runCatching { fragments.decode(message)?.let(::reply) }.getOrNull()
                ?.let { fragments.encode(it).forEach { part -> send(session.seal(part)) } }
            6 -> peers.remove(peer)
        }
    }

    companion object {
        private const val PATH = "/api/events"

        private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(UdpCrypto.nonce())

        /** The hello check and reply of UdpCrypto's handshake, server side; null when the hello does not authenticate. */
        private fun accept(key: ByteArray, hello: ByteArray): Pair<ByteArray, UdpCrypto.Session>? {
            if (hello.size != 64) return null
            val clientNonce = hello.copyOf(32)
            if (!MessageDigest.isEqual(UdpCrypto.mac(key, clientNonce), hello.copyOfRange(32, 64))) return null
            val serverNonce = UdpCrypto.nonce()
            return serverNonce + UdpCrypto.mac(key, clientNonce, serverNonce) to
                UdpCrypto.session(key, clientNonce, serverNonce, client = false)
        }

        /** The DNS answer to an IPv4 UDP query for port 53: the query echoed back as an empty NOERROR response. */
        internal fun reply(p: ByteArray): ByteArray? {
            if (PacketInfo.parse(p)?.version != 4 || p[9].toInt() != 17) return null
            val h = (p[0].toInt() and 15) * 4
            if (p.size < h + 8 + 12 || u16(p, h + 2) != 53) return null
            return p.copyOf().also { r ->
                p.copyInto(r, 12, 16, 20); p.copyInto(r, 16, 12, 16)
                p.copyInto(r, h, h + 2, h + 4); p.copyInto(r, h + 2, h, h + 2)
                r[h + 6] = 0; r[h + 7] = 0
                r[h + 10] = (r[h + 10].toInt() or 0x80).toByte()
                r[h + 11] = (r[h + 11].toInt() and 0xf0).toByte()
                r[10] = 0; r[11] = 0
                var s = 0
                for (i in 0 until h step 2) s += u16(r, i)
                while (s ushr 16 != 0) s = (s and 0xffff) + (s ushr 16)
                r[10] = (s.inv() ushr 8).toByte(); r[11] = s.inv().toByte()
            }
        }

        private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 255 shl 8) or (b[o + 1].toInt() and 255)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = IxrafenServer().start()
            val dir = File(args.getOrElse(0) { "target/stand-in" }).apply { mkdirs() }
            listOf("https", "minecraft", "udp").map { it to server.profile(it) }
                .plus("profile" to server.profile("https", "minecraft", "udp"))
                .forEach { (name, profile) ->
                    val file = File(dir, "$name.json")
                    file.writeText(profileJson.encodeToString(VpnProfile.serializer(), profile))
                    println(file.path)
                }
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
