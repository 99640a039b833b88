/*
 * Drives the connect screen end to end, with the VPN service under Robolectric and a local
 * IxrafenServer behind it. The Tun shadows replace the device, and system plays the operating
 * system's side of it: packets sent through system land in Tun.toApp for the service to read, and
 * the service's writes come back from Tun.fromApp. Each test imports a profile, taps Connect and
 * waits through ServiceHost, so the service start is delivered while the status text is awaited.
 */
package org.ixrafen.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import org.ixrafen.TunnelProbe
import org.ixrafen.VpnProfile
import org.ixrafen.VpnTunnel
import org.ixrafen.Welcome
import org.ixrafen.stubs.IxrafenServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunOs::class])
class ConnectTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as IxrafenApp
    private val host by lazy { ServiceHost(app) }
    /**
     * Each test instance starts its own server, and stop closes it.
     */
    private val server = IxrafenServer().start()

    /** The system's side of the TUN: what it writes goes to the app, what the app writes comes back. */
    private val system = object : VpnTunnel {
        // This side is already connected, so connect fails with IllegalStateException through
        // error.
        override suspend fun connect(expectedSlot: Int): Welcome = error("not a tunnel")
        override suspend fun send(packet: ByteArray) { Tun.toApp.add(packet) }
        // runInterruptible lets withTimeout cancel the blocking take instead of leaving it waiting
        // for a packet that never comes.
        override suspend fun receive(): ByteArray = runInterruptible { Tun.fromApp.take() }
        override fun close() = Unit
    }

    @After
    fun stop() {
        server.close()
        // The Tun queues are shared objects, so leftover packets would otherwise reach the next
        // test.
        Tun.toApp.clear()
        Tun.fromApp.clear()
    }

    @Test
    fun connectExchangeDisconnect() {
        use(server.profile("https"))
        rule.onNodeWithText("Connect").performClick()
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        // Accepting the consent activity with RESULT_OK is what lets the connect go ahead in this
        // test.
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        waitForText("Connected via HTTPS")
        assertTrue(runBlocking { withTimeout(10_000) { TunnelProbe.dnsExchange(system, server.slot, 0x4242) } } > 0)
        rule.onNodeWithText("Disconnect").performClick()
        waitForText("Disconnected")
        assertFalse(app.status.value.running)
        // The descriptor handed out by establish must be closed once disconnected.
        assertFalse(Tun.descriptor!!.fileDescriptor.valid())
    }

    @Test
    fun failoverToSecondEndpointAndTotalFailure() {
        // Binding port 0 and closing at once gives a free port with nothing listening, so
        // connections to it are refused.
        val dead = ServerSocket(0).use { it.localPort }
        val deadEndpoints = listOf(server.endpoint("minecraft").copy(port = dead), server.endpoint("https").copy(port = dead))
        // A dead endpoint is placed ahead of the working ones, so connecting must move on to the
        // next endpoint.
        connect(server.profile("https").let { it.copy(endpoints = deadEndpoints.take(1) + it.endpoints) })
        waitForText("Connected via HTTPS")
        rule.onNodeWithText("Disconnect").performClick()
        waitForText("Disconnected")
        // Forgetting the controller makes the next start build a new service, so the
        // isStoppedBySelf check looks at the second run's service.
        host.service = null
        connect(server.profile("https").copy(endpoints = deadEndpoints))
        waitForText("Connection failed: no endpoint could be reached.")
        assertFalse(app.status.value.running)
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
    }

    @Test
    fun internetCheckPassesAndFails() {
        // One 204 is queued. After shutdown the second check cannot reach the server and must
        // report failure.
        val check = FixedHosts.server().apply { enqueue(MockResponse().setResponseCode(204)) }
        connect(server.profile("https"))
        waitForText("Connected via HTTPS")
        rule.onNodeWithText("Check internet").performClick()
        waitForText("Internet verified through the VPN.")
        check.shutdown()
        rule.onNodeWithText("Check internet").performClick()
        waitForText("Internet check failed. The tunnel may be connected without usable internet.")
        rule.onNodeWithText("Disconnect").performClick()
        waitForText("Disconnected")
    }

    private fun use(profile: VpnProfile) = rule.runOnUiThread { app.store.importProfiles(listOf(profile)) }

    private fun connect(profile: VpnProfile) {
        // A null prepare result makes VpnService.prepare report consent as already given, so
        // Connect starts the service with no consent activity.
        ShadowVpnService.setPrepareResult(null)
        use(profile)
        rule.onNodeWithText("Connect").performClick()
    }

    private fun waitForText(text: String) = host.waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
