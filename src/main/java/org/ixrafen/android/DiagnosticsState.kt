/*
 * Immutable diagnostics state; defaults mean idle, no message or report, not uploaded.
 */
package org.ixrafen.android

data class DiagnosticsState(
    val busy: Boolean = false,
    val message: String? = null,
    val report: DiagnosticReport? = null,
    val uploaded: Boolean = false
)
