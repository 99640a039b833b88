/*
 * Predicate for waiting until the tunnel status no longer reports running.
 */
package org.ixrafen.android

internal fun isNotRunning(status: TunnelStatus) = !status.running
