/*
 * Runs a two-phase connection test and publishes its progress in a state flow. run first starts
 * the tunnel service in diagnostic mode and records how far the VPN gets, then stops it and
 * connects directly to the first endpoint as a control. Both phases append to one shared,
 * synchronized event list, which becomes a report. The report is saved to an atomic file and
 * posted to the collector only when no VPN is active, and upload retries that post later. On
 * start-up, a report saved earlier is restored into state if nothing else has set it.
 */
package org.ixrafen.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.ixrafen.TunnelProbe
import org.ixrafen.TunnelStage
import org.ixrafen.VpnProfile
import org.ixrafen.createTunnel

private const val INTERNET_CHECK =
    "https://apps.service.example/ixrafen/release.json"

private const val COLLECTOR =
    "https://apps.service.example/ixrafen/diagnostics"

class ConnectionDiagnostics(private val app: IxrafenApp) {
    /**
     * busy blocks any new run or upload, and report holds the last result so that upload can post
     * it again.
     */
    val state = MutableStateFlow(DiagnosticsState())

    /**
     * Exposes the VPN-phase trace only while that phase runs, and stopVpn clears it. It is
     * volatile so that a read on another thread sees the latest value.
     */
    @Volatile
    var vpnTrace: DiagnosticTrace? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val storage = AtomicFile(File(app.noBackupFilesDir, "connection-report.json"))
    internal val json = Json { encodeDefaults = true; explicitNulls = false }
    private val prefs = app.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)

    /**
     * A restored report counts as uploaded when its id equals the one stored after the last
     * successful post.
     */
    init {
        scope.launch {
            val saved = withContext(Dispatchers.IO) { readPreviousReport() } ?: return@launch
            if (!state.value.busy && state.value.report == null) {
                val sent = prefs.getString("uploaded", null) == saved.id
                state.value = DiagnosticsState(message = if (sent) "Report uploaded." else "A report is ready to upload.", report = saved, uploaded = sent)
            }
        }
    }

    /**
     * Both traces append to the same event list and share one elapsed-realtime base.
     */
    fun run(profile: VpnProfile) {
        if (state.value.busy || app.status.value.running) return
        val started = System.currentTimeMillis()
        val base = SystemClock.elapsedRealtime()
        val events = mutableListOf<DiagnosticEvent>()
        val vpn = DiagnosticTrace(events, "vpn", base)
        val control = DiagnosticTrace(events, "control", base)
        state.value = DiagnosticsState(busy = true, message = "Testing through Android VPN…")
        scope.launch {
            // If runTests throws or is cancelled while still busy, the finally clears busy so the
            // UI does not stay stuck.
            try { runTests(profile, started, events, vpn, control) } finally {
                if (state.value.busy) state.value = state.value.copy(busy = false, message = "Diagnostics interrupted.")
            }
        }
    }

    private suspend fun runTests(
        profile: VpnProfile,
        started: Long,
        events: MutableList<DiagnosticEvent>,
        vpn: DiagnosticTrace,
        control: DiagnosticTrace
    ) {
        vpn.record(networkKind())
        try {
            vpnTrace = vpn
            // A non-null prepare result means VPN permission has not been granted, so the phase
            // records that and skips the connect.
            if (VpnService.prepare(app) != null) vpn.record("VPN_PERMISSION_REQUIRED") else {
                val intent = Intent(app, TunnelService::class.java).setAction("org.ixrafen.DIAGNOSTIC")
                app.startForegroundService(intent)
                // This waits up to 25 s for a connected status, or for a stopped status after the
                // vpn phase logged TUN_CLOSED or SERVICE_FAILED. A stop without either event keeps
                // it waiting, and null means the timeout elapsed.
                val final = withTimeoutOrNull(25_000) { app.status.first { isConnectedOrStopped(it, events) } }
                when {
                    final == null -> vpn.record("VPN_CONNECT_TIMEOUT")
                    final.connected -> {
                        val network = networkKind()
                        vpn.record(network)
                        // The internet check runs only when Android reports the active network as
                        // the VPN.
                        if (network == "NETWORK_VPN") vpn.record(if (internetCheck()) "INTERNET_OK" else "INTERNET_FAILED")
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still ends after the finally, while other
            // errors are logged as a failure stage.
            throw error
        } catch (error: Exception) {
            vpn.record(TunnelStage.failure(error).name)
        } finally {
            // A stop is requested whether the phase succeeded, failed or was cancelled.
            stopVpn(vpn)
        }

        state.value = state.value.copy(message = "Testing with the VPN off…")
        // The control runs only if the tunnel is not running and the active network stops being a
        // VPN within 4 s, polled every 200 ms. A timeout gives null, which fails the == true test.
        val apiSafe = !app.status.value.running && withTimeoutOrNull(4_000) {
            while (networkKind() == "NETWORK_VPN") delay(200)
            true
        } == true
        control.record(networkKind())
        if (!apiSafe) control.record("CONTROL_SKIPPED") else {
            val direct = withContext(Dispatchers.IO) { directTest(profile, control) }
            // The wait and retry happen only when the direct test failed and the vpn phase had
            // logged UDP_READY_SENT. The retry's own result is not checked.
            if (!direct && synchronized(events) { events.any { it.phase == "vpn" && it.event == "UDP_READY_SENT" } }) {
                // Let the UDP session left by the VPN run expire before trying directly again.
                control.record("WAITING_FOR_UDP_SESSION")
                state.value = state.value.copy(message = "Waiting for the old UDP session to expire…")
                delay(47_000)
                control.record(networkKind())
                if (networkKind() != "NETWORK_VPN") {
                    withContext(Dispatchers.IO) { directTest(profile, control) }
                } else control.record("CONTROL_SKIPPED")
            }
        }

        val report = DiagnosticReport(
            startedAt = started,
            events = synchronized(events) { events.toList() }
        )
        // Saving before the post leaves a copy to retry or share if the upload fails.
        val saved = withContext(Dispatchers.IO) { trySave(report) }
        state.value = DiagnosticsState(busy = true, message = "Uploading diagnostic report…", report = report)
        // While a VPN is up, posting is refused and the report stays in state for a later upload
        // call.
        if (app.status.value.running || networkKind() == "NETWORK_VPN") {
            state.value = DiagnosticsState(message = "Disconnect the VPN to upload this report.", report = report)
            return
        }
        finishUpload(report, saved)
    }

    private suspend fun stopVpn(vpn: DiagnosticTrace) {
        vpnTrace = null
        if (!app.status.value.running) return
        app.startService(Intent(app, TunnelService::class.java).setAction("org.ixrafen.STOP"))
        // A stop that takes longer than 10 s is logged instead of thrown.
        withTimeoutOrNull(10_000) { app.status.first(::isNotRunning) } ?: vpn.record("VPN_STOP_TIMEOUT")
    }

    /**
     * This re-saves and re-posts the report held in state, and does nothing without a report,
     * while busy or while the tunnel runs.
     */
    fun upload() {
        val current = state.value
        val report = current.report ?: return
        if (current.busy || app.status.value.running) return
        state.value = current.copy(busy = true, message = "Uploading diagnostic report…")
        scope.launch {
            if (networkKind() == "NETWORK_VPN") {
                state.value = current.copy(message = "Disconnect the VPN to upload this report.")
                return@launch
            }
            finishUpload(report, withContext(Dispatchers.IO) { trySave(report) })
        }
    }

    fun shareText(report: DiagnosticReport): String = json.encodeToString(report)

    /**
     * Success means exactly HTTP 204. Only then is the report id stored, so that init shows it as
     * uploaded on the next start.
     */
    private suspend fun finishUpload(report: DiagnosticReport, saved: Boolean) {
        val uploaded = withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(COLLECTOR)
                .post(shareText(report).toRequestBody("application/json".toMediaType()))
                .build()
            requestSucceeds(request, 204)
        }
        if (uploaded) prefs.edit().putString("uploaded", report.id).apply()
        val message = when {
            uploaded -> "Report uploaded."
            saved -> "Upload failed. Retry or share the saved report."
            else -> "Upload and local save failed. Share the report before closing the app."
        }
        state.value = DiagnosticsState(message = message, report = report, uploaded = uploaded)
    }

    /**
     * Returns true once authentication succeeds, even if the data probe then times out or throws.
     * Any earlier non-cancellation error is logged as a failure stage and yields false.
     */
    private suspend fun directTest(profile: VpnProfile, trace: DiagnosticTrace): Boolean {
        var success = false
        val endpoint = profile.endpoints.first()
        val connection = trace.forEndpoint(endpoint, 0)
        try {
            val tunnel = createTunnel(endpoint, trace = connection)
            try {
                tunnel.connect(profile.slot)
                success = true
                trace.record("AUTHENTICATED")
                val reply = TunnelProbe.checkData(tunnel, profile.slot) { trace.record("FIRST_PACKET_SENT") }
                trace.record(if (reply) "DNS_REPLY" else "DNS_TIMEOUT")
            } finally {
                tunnel.close()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            trace.record(TunnelStage.failure(error).name)
        }
        return success
    }

    /**
     * If writing fails, failWrite discards the partial file and keeps the previous report. The
     * result is false when either starting or writing the file fails.
     */
    internal fun save(report: DiagnosticReport): Boolean = try {
        val output = storage.startWrite()
        try {
            output.write(shareText(report).encodeToByteArray())
            storage.finishWrite(output)
            true
        } catch (_: IOException) {
            storage.failWrite(output)
            false
        }
    } catch (_: IOException) {
        false
    }

    /**
     * This locks the same list object that runTests locks before reading it.
     */
    internal fun vpnFinished(events: List<DiagnosticEvent>) = synchronized(events) {
        events.any { it.phase == "vpn" && it.event in setOf("TUN_CLOSED", "SERVICE_FAILED") }
    }

    /**
     * VPN is tested first so that it takes precedence if other transports are also present.
     * Missing capabilities, such as when there is no active network, give NETWORK_NONE.
     */
    private fun networkKind(): String {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "NETWORK_NONE"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "NETWORK_VPN"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "NETWORK_CELLULAR"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "NETWORK_WIFI"
            else -> "NETWORK_OTHER"
        }
    }

    private suspend fun internetCheck(): Boolean = withContext(Dispatchers.IO) {
        requestSucceeds(Request.Builder().url(INTERNET_CHECK).build(), 200)
    }

    /**
     * Each call builds its own client with an 8 s call timeout and no redirects, so a 3xx response
     * never matches the 200 or 204 expected. The client's pool and executor are shut down
     * afterwards, and I/O errors give false.
     */
    private fun requestSucceeds(request: Request, expected: Int): Boolean {
        val client = OkHttpClient.Builder()
            .callTimeout(8, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        return try {
            client.newCall(request).execute().use { it.code == expected }
        } catch (_: IOException) {
            false
        } finally {
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }
}
