/*
 * Appends timestamped events for one phase to a shared list. Per-endpoint callbacks tag later
 * stage events with the endpoint's index, transport and address family.
 */
package org.ixrafen.android

import android.os.SystemClock
import org.ixrafen.Endpoint
import org.ixrafen.TunnelStage

class DiagnosticTrace(
    private val events: MutableList<DiagnosticEvent>,
    private val phase: String,
    private val start: Long
) {
    fun record(event: String) = append(event)

    fun forEndpoint(endpoint: Endpoint, index: Int): (TunnelStage) -> Unit {
        // An address containing ':' is treated as IPv6
        val family = if (endpoint.address.contains(':')) 6 else 4
        append("ENDPOINT", index = index + 1, transport = endpoint.transport, family = family)
        // The returned callback reuses the one-based index and family computed once here.
        return { stage -> append(stage.name, index + 1, endpoint.transport, family) }
    }

    private fun append(event: String, index: Int? = null, transport: String? = null, family: Int? = null) {
        synchronized(events) {
            // The cap checks the whole shared list, so earlier events count against it. The vpn
            // phase stops at 100 and other phases at 150, and further events are dropped.
            if (events.size < if (phase == "vpn") 100 else 150) {
                events += DiagnosticEvent(SystemClock.elapsedRealtime() - start, phase, event, index, transport, family)
            }
        }
    }
}
