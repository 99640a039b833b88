/*
 * Ends the diagnostic wait when the tunnel connects, or when it stops after the vpn phase logged
 * its end.
 */
package org.ixrafen.android

internal fun ConnectionDiagnostics.isConnectedOrStopped(
    status: TunnelStatus,
    events: List<DiagnosticEvent>,
) = status.connected || (!status.running && vpnFinished(events))
