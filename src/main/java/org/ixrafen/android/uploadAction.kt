/*
 * Wraps the diagnostics upload call as a deferred no-argument action.
 */
package org.ixrafen.android

fun uploadAction(diagnostics: ConnectionDiagnostics): () -> Unit = { diagnostics.upload() }
