/*
 * Tests the diagnostics flow: a consent dialog, a run against a local IxrafenServer that records
 * events by phase, an upload, a retry after a failed upload, sharing, and reloading by a new
 * ConnectionDiagnostics. The collector is a FixedHosts server. Its dispatcher queues each
 * diagnostics body in uploads and answers with collectorCode, so a test can switch the upload
 * result between runs. runReport grants VPN consent beforehand and waits through ServiceHost, so
 * the service the run starts is delivered.
 */
package org.ixrafen.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.ixrafen.stubs.IxrafenServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunOs::class])
class ReportTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as IxrafenApp
    private val host by lazy { ServiceHost(app) }
    private val server = IxrafenServer().start()
    /**
     * Thread-safe because the dispatcher adds bodies on the web server's threads while the test
     * reads them.
     */
    private val uploads = LinkedBlockingQueue<String>()

    /**
     * Written by the test thread and read by the dispatcher on a server thread, hence volatile.
     */
    @Volatile
    private var collectorCode = 204
    private val collector = FixedHosts.server().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Requests to any other path get 200 and are not recorded as uploads.
                if (request.path != "/ixrafen/diagnostics") return MockResponse().setResponseCode(200)
                uploads.add(request.body.readUtf8())
                return MockResponse().setResponseCode(collectorCode)
            }
        }
    }

    @After
    fun stop() {
        // Shutting the collector down frees port 443 for the next test's FixedHosts server.
        collector.shutdown()
        server.close()
    }

    @Test
    fun runAndUploadThenRestoreAfterRestart() {
        rule.runOnUiThread { app.store.importProfiles(listOf(server.profile("https"))) }
        rule.onNodeWithText("Run test and upload").performClick()
        // Cancelling the consent dialog must close it and leave the diagnostics state at its
        // defaults.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Send a connection report?").assertDoesNotExist()
        assertEquals(DiagnosticsState(), app.diagnostics.state.value)

        val report = runReport("Report uploaded.")
        val events = report.events.map { "${it.phase} ${it.event}" }
        // Each event is matched as phase then event name, in any order. The list needs both the
        // VPN run and the control run to have been recorded.
        for (event in listOf("vpn ENDPOINT", "vpn WEBSOCKET_OPEN", "vpn WELCOME", "vpn TUN_CLOSED", "control ENDPOINT", "control AUTHENTICATED", "control DNS_REPLY")) {
            assertTrue(event, event in events)
        }
        // The uploaded body must be JSON with schema 1 and carry exactly as many events as the
        // report on screen.
        val sent = Json.parseToJsonElement(uploads.poll(5, TimeUnit.SECONDS)!!).jsonObject
        assertEquals(1, sent["schema"]!!.jsonPrimitive.int)
        assertEquals(report.events.size, sent["events"]!!.jsonArray.size)

        // A new ConnectionDiagnostics on the same app must load the saved report. The wait
        // delivers service starts and gives the load up to 30 s.
        val restarted = ConnectionDiagnostics(app)
        host.waitFor { restarted.state.value.report != null }
        assertEquals(DiagnosticsState(message = "Report uploaded.", report = report, uploaded = true), restarted.state.value)
    }

    @Test
    fun retryAfterFailedUpload() {
        // The first upload gets 500 and the retry gets 204, so two bodies are recorded.
        collectorCode = 500
        runReport("Upload failed. Retry or share the saved report.")
        collectorCode = 204
        rule.onNodeWithText("Retry upload").performScrollTo().performClick()
        waitForText("Report uploaded.")
        rule.onNodeWithText("Retry upload").assertDoesNotExist()
        assertEquals(2, uploads.size)
    }

    @Test
    fun shareSendsTheReport() {
        val report = runReport("Report uploaded.")
        rule.onNodeWithText("Share report").performScrollTo().performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Uses the class-typed getParcelableExtra to pull out the send intent wrapped in the
        // chooser.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text must be exactly what shareText builds for this report.
        assertEquals(app.diagnostics.shareText(report), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun runReport(message: String): DiagnosticReport {
        // Reports consent as already given, so the run starts without the consent activity.
        ShadowVpnService.setPrepareResult(null)
        rule.runOnUiThread { app.store.importProfiles(listOf(server.profile("https"))) }
        rule.onNodeWithText("Run test and upload").performClick()
        rule.onNodeWithText("Send a connection report?").assertExists()
        rule.onNodeWithText("Run and send").performClick()
        waitForText(message)
        return app.diagnostics.state.value.report!!
    }

    private fun waitForText(text: String) = host.waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
