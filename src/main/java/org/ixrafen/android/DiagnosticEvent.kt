package org.ixrafen.android

import kotlinx.serialization.Serializable

/**
 * Diagnostic event.
 *
 * @property ms Time in milliseconds.
 * @property phase Phase name.
 * @property event Event name.
 * @property endpoint Endpoint index, null if not applicable.
 * @property transport Transport name, null if not applicable.
 * @property family Address family, null if not applicable.
 */
@Serializable
data class DiagnosticEvent(
    val ms: Long,
    val phase: String,
    val event: String,
    val endpoint: Int? = null,
    val transport: String? = null,
    val family: Int? = null,
)
