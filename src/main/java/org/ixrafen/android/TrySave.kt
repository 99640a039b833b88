/*
 * Delegates to save and returns whether the report reached storage.
 */
package org.ixrafen.android

internal fun ConnectionDiagnostics.trySave(report: DiagnosticReport) = save(report)
