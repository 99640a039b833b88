/*
 * Runs the VPN as a foreground service with one job at a time. The job tries the selected
 * profile's endpoints in turn and keeps the first tunnel that connects. It then opens the VPN
 * interface with the profile's addresses and default routes, and pumps packets both ways until
 * cancelled or until either side fails. The job writes progress to the app's status flow, and on
 * every exit it closes the tunnel, sets a final status and stops the service.
 */
package org.ixrafen.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import java.net.InetAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.ixrafen.MTU
import org.ixrafen.PacketInfo
import org.ixrafen.TUN_NAME
import org.ixrafen.VpnProfile
import org.ixrafen.VpnTunnel
import org.ixrafen.createTunnel

/**
 * Connects the selected profile, trying its endpoints in order, and moves packets between the
 * VPN interface and the tunnel until it is stopped (action org.ixrafen.STOP), revoked or fails.
 */
class TunnelService : VpnService() {
    private val app get() = application as IxrafenApp
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Used to ignore a start while a job is still active, and to cancel the running job on stop.
     */
    private var job: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "org.ixrafen.STOP") {
            stop()
            return START_NOT_STICKY
        }
        val profile = app.store.selected
        // A repeated start while running, or a start with no profile, is ignored.
        if (job?.isActive == true || profile == null) return START_NOT_STICKY
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("tunnel", "VPN connection", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "tunnel").setSmallIcon(R.drawable.ic_leaf).setContentTitle(profile.name).build())
        app.status.value = TunnelStatus(running = true, message = "Connecting…")
        job = scope.launch { run(profile) }
        return START_NOT_STICKY
    }

    private suspend fun run(profile: VpnProfile) {
        val trace = app.diagnostics.vpnTrace
        var failed = true
        var tunnel: VpnTunnel? = null
        try {
            for ((index, endpoint) in profile.endpoints.withIndex()) {
                // Both socket callbacks go to VpnService.protect, so the tunnel's own traffic
                // bypasses the VPN. Tracing is per endpoint and is skipped when diagnostics have
                // no trace.
                val candidate = createTunnel(endpoint, { protect(it) }, { protect(it) }, trace?.forEndpoint(endpoint, index) ?: {})
                try {
                    candidate.connect(profile.slot)
                } catch (error: CancellationException) {
                    candidate.close()
                    throw error
                } catch (_: Exception) {
                    candidate.close()
                    continue
                }
                tunnel = candidate
                app.status.value = TunnelStatus(running = true, connected = true, message = "Connected via ${endpoint.transportLabel}")
                break
            }
            // If every endpoint failed, returning leaves failed true, so the finally block reports
            // a failure.
            val connected = tunnel ?: return
            // Gives the interface host addresses (/32 and /128) and routes all IPv4 and IPv6
            // traffic into it. establish returns null when VPN permission is no longer held, and
            // failed stays true then.
            val descriptor = Builder()
                .setSession(TUN_NAME)
                .setMtu(MTU)
                .addAddress(InetAddress.getByName(profile.ipv4), 32)
                .addAddress(InetAddress.getByName(profile.ipv6), 128)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addRoute(InetAddress.getByName("::"), 0)
                .establish() ?: return
            val tun = AndroidTun(descriptor)
            // From here on, whatever stops the pumps counts as a normal disconnect.
            failed = false
            try {
                // coroutineScope returns only when both loops end. An exception in one cancels the
                // other and is rethrown into the catch below.
                coroutineScope {
                    launch {
                        while (true) {
                            val packet = tun.read()
                            // Only packets whose source address belongs to the profile's slot go
                            // out; all others are dropped.
                            if (PacketInfo.parse(packet)?.sourceIs(profile.slot) == true) connected.send(packet)
                        }
                    }
                    launch {
                        while (true) {
                            val packet = connected.receive()
                            // Only packets addressed to this profile's slot reach the interface.
                            if (PacketInfo.parse(packet)?.destinationSlot() == profile.slot) tun.write(packet)
                        }
                    }
                }
            } catch (_: Exception) {
                // Stopped, revoked, or the tunnel or interface failed: all end the connection.
            } finally {
                tun.close()
                trace?.record("TUN_CLOSED")
            }
        } catch (error: Exception) {
            // A stop while connecting is no failure.
            failed = error !is CancellationException
        } finally {
            tunnel?.close()
            if (failed) trace?.record("SERVICE_FAILED")
            app.status.value = TunnelStatus(message = if (failed) "Connection failed: no endpoint could be reached." else "Disconnected")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stop() {
        // With no job yet, the service just stops itself.
        job?.cancel() ?: stopSelf()
    }

    override fun onRevoke() = stop()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
