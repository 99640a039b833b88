/*
 * Robolectric doubles that let the VPN service run with no TUN device or outside network.
 * ShadowTunBuilder hands out a temporary file's descriptor, and ShadowTunOs sends poll, read and
 * write on any descriptor to the queues in Tun. A test therefore feeds packets in through toApp
 * and collects the app's output from fromApp. FixedHosts makes the JVM trust a generated
 * certificate and serves HTTPS on loopback. ServiceHost delivers service starts while a test
 * waits.
 */
package org.ixrafen.android

import android.app.Application
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.File
import java.io.FileDescriptor
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The TUN device, the host's part: packets the system writes in, and packets the app writes out. */
object Tun {
    /**
     * Tests fill toApp and read drains it; write fills fromApp and tests drain it. The object
     * outlives each test, so tests must clear both queues.
     */
    val toApp = LinkedBlockingQueue<ByteArray>()
    val fromApp = LinkedBlockingQueue<ByteArray>()

    /**
     * Set by establish, so a test can check after disconnect that the descriptor was closed;
     * volatile so a value set on one thread is seen on another.
     */
    @Volatile
    var descriptor: ParcelFileDescriptor? = null
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor
        .open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        .also { Tun.descriptor = it }
}

@Implements(Os::class)
class ShadowTunOs {
    companion object {
        @JvmStatic
        @Implementation
        fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
            // The descriptors are ignored and readiness depends only on toApp. With no packets, a
            // 1000 ms poll sleeps 20 ms and returns 0, so the caller polls again.
            if (Tun.toApp.isEmpty()) Thread.sleep(minOf(timeoutMs, 20).toLong())
            return if (Tun.toApp.isEmpty()) 0 else 1
        }

        @JvmStatic
        @Implementation
        fun read(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int {
            // An empty queue fails with EAGAIN, as a non-blocking read with nothing pending does.
            // The whole packet is copied whatever count is, and its size is returned.
            val packet = Tun.toApp.poll() ?: throw ErrnoException("read", OsConstants.EAGAIN)
            packet.copyInto(bytes, offset)
            return packet.size
        }

        @JvmStatic
        @Implementation
        fun write(fd: FileDescriptor, bytes: ByteArray, offset: Int, count: Int): Int {
            // The range is copied because the caller may reuse its buffer; every write reports all
            // count bytes as taken.
            Tun.fromApp.add(bytes.copyOfRange(offset, offset + count))
            return count
        }
    }
}

/** The network behind the app's fixed URLs: an HTTPS server on this machine that the JVM trusts. */
object FixedHosts {
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("apps.service.example")
        .addSubjectAlternativeName("www.gstatic.com")
        .build()

    /**
     * Runs on first use of FixedHosts. The trust-store properties only reach a default SSL context
     * created later, so the HttpsURLConnection default factory is replaced as well.
     */
    init {
        val store = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("stand-in", certificate.certificate)
            store.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
    }

    /** Serves on port 443 of 127.0.0.1, where the hosts file sends the app's fixed host names. */
    fun server(): MockWebServer = MockWebServer().apply {
        // false serves TLS directly rather than as a CONNECT proxy. Every call binds the same
        // port, so the previous server must be shut down first.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start(InetAddress.getByName("127.0.0.1"), 443)
    }
}

/** Starts the services that the app asks for, as the system would, while a test waits. */
class ServiceHost(private val app: Application) {
    var service: ServiceController<TunnelService>? = null

    /**
     * Robolectric does not run started services by itself. So each pass delivers every queued
     * start, idles the main looper and sleeps 20 ms, until the condition holds or 30 s pass.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // The first intent builds and creates the service. Later ones reach the same
                // controller until a test sets service back to null.
                service = service?.withIntent(intent)?.startCommand(0, 0)
                    ?: Robolectric.buildService(TunnelService::class.java, intent).create().startCommand(0, 0)
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
