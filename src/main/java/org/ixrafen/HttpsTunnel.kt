/*
 * Carries tunnel packets as binary WebSocket frames over an HTTPS connection to the profile
 * endpoint. connect opens the socket with a bearer token, waits for the open event and a JSON
 * welcome text frame, and checks the welcome against the expected slot and MTU. Later binary
 * frames pass through a bounded channel that receive drains and decodes, while send encodes
 * packets and waits while the outgoing queue is large. Every error, close or protocol breach goes
 * through fail, which ends both waits, closes the channel and cancels the socket.
 */
package org.ixrafen

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class HttpsTunnel(
    private val endpoint: Endpoint,
    private val trace: (TunnelStage) -> Unit = {},
    protect: (Socket) -> Boolean = { true }
) : VpnTunnel {
    constructor(endpoint: Endpoint, protect: (Socket) -> Boolean) : this(endpoint, {}, protect)

    @Volatile
    private var closing = false

    // A read timeout of 0 disables read timeouts for the long-lived socket, so liveness comes from
    // the 20-second pings; redirects are refused.
    private val client = OkHttpClient.Builder()
        .socketFactory(ProtectedSocketFactory(protect, trace))
        // The endpoint host resolves to the profile's fixed address; other names use system DNS.
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                if (hostname.equals(endpoint.host, ignoreCase = true)) listOf(InetAddress.getByName(endpoint.address))
                else Dns.SYSTEM.lookup(hostname)
        })
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .apply {
            // With a profile CA, the trust store holds only that certificate, so the server chain
            // must lead to it rather than to system CAs; single() throws unless exactly one
            // X509TrustManager is produced.
            endpoint.caCertificatePem?.let {
                val certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(it.toByteArray()))
                val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    // load(null) creates an empty store; setCertificateEntry needs an initialized
                    // store.
                    load(null)
                    setCertificateEntry("profile-ca", certificate)
                }
                val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(keyStore) }.trustManagers.filterIsInstance<X509TrustManager>().single()
                val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
                sslSocketFactory(context.socketFactory, trustManager)
            }
        }
        .build()
    // Holds 64 frames; OkHttp delivers frames on its own reader thread, and when the channel is
    // full trySend fails at once and the tunnel is failed.
    private val incoming = Channel<ByteArray>(64)
    private val welcome = CompletableDeferred<Welcome>()
    private val opened = CompletableDeferred<Unit>()
    // Set only by connect, so send before connect fails the checkNotNull.
    private var socket: WebSocket? = null

    override suspend fun connect(expectedSlot: Int): Welcome {
        endpoint.validate()
        val url = HttpUrl.Builder()
            .scheme("https")
            .host(endpoint.host)
            .port(endpoint.port)
            .encodedPath(endpoint.path)
            .build()
        socket = client.newWebSocket(
            Request.Builder().url(url).header("Authorization", "Bearer ${endpoint.token}").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    trace(TunnelStage.WEBSOCKET_OPEN)
                    opened.complete(Unit)
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Only the first text frame of at most 1024 characters is read as the welcome;
                    // a later or longer text frame, or one that does not decode, fails the tunnel.
                    if (!welcome.isCompleted && text.length <= 1024) {
                        try {
                            welcome.complete(
                                profileJson.decodeFromString(Welcome.serializer(), text)
                            )
                        } catch (e: Exception) {
                            fail(IOException("Invalid server welcome"))
                        }
                    } else {
                        fail(IOException("Unexpected control message"))
                    }
                }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // A binary frame arriving before the welcome, larger than 1536 bytes, or
                    // finding the queue full fails the tunnel with the same message.
                    if (!welcome.isCompleted || bytes.size > 1536 ||
                        incoming.trySend(bytes.toByteArray()).isFailure
                    ) fail(IOException("Tunnel receive queue exceeded"))
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // After close() cancels the socket, the resulting failure is not traced.
                    if (!closing) {
                        trace(if (response != null) TunnelStage.PROTOCOL_ERROR else TunnelStage.failure(t))
                    }
                    // A non-null response means the server answered the upgrade with HTTP, e.g. a
                    // 401 becomes "HTTP 401"; otherwise the exception type picks the reason.
                    fail(
                        IOException(
                            "HTTPS tunnel failed: " + when {
                                response != null -> "HTTP ${response.code}"
                                t is SSLException -> "TLS verification"
                                t is ConnectException -> "TCP connection"
                                t is SocketTimeoutException -> "connection timeout"
                                t.message == "Could not protect tunnel socket" -> "socket protection"
                                else -> t::class.java.simpleName
                            }
                        )
                    )
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Returning the server's close code finishes the close handshake before the
                    // tunnel is failed.
                    webSocket.close(code, null)
                    fail(IOException("Server closed the tunnel"))
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = fail(IOException("Tunnel closed"))
            }
        )
        // Both waits share one 12000 ms budget, and a timeout yields null. A welcome with slot 2
        // when 3 is expected makes require throw IllegalArgumentException; an error passed to fail
        // is rethrown by await.
        return withTimeoutOrNull(12_000) {
            opened.await()
            welcome.await().also {
                require(it.version == 1 && it.slot == expectedSlot && it.mtu == MTU) {
                    "Incompatible server configuration"
                }
                trace(TunnelStage.WELCOME)
            }
        } ?: run {
            trace(TunnelStage.TIMEOUT)
            throw IOException("HTTPS tunnel failed: connection timeout")
        }
    }

    override suspend fun receive(): ByteArray = PacketCodec.decode(incoming.receive())
    override suspend fun send(packet: ByteArray) {
        val currentSocket = checkNotNull(socket)
        // Polls every 5 ms while more than 262144 bytes wait in OkHttp's outgoing buffer; a false
        // result from send means the socket is closing or its buffer is full.
        while (currentSocket.queueSize() > 256 * 1024) delay(5)
        check(currentSocket.send(PacketCodec.encode(packet).toByteString())) { "Tunnel closed while sending" }
    }
    // Setting closing first keeps the failure that cancel triggers out of the trace.
    override fun close() {
        closing = true
        socket?.cancel()
        incoming.cancel()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
    // The first error wins: a completed deferred or closed channel ignores later calls, so several
    // callbacks may each call fail.
    private fun fail(error: Exception) {
        opened.completeExceptionally(error)
        welcome.completeExceptionally(error)
        incoming.close(error)
        socket?.cancel()
    }
}
