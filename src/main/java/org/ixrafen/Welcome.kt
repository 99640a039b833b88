/*
 * Serializable greeting carrying the assigned slot, with version and mtu defaults.
 */
package org.ixrafen

import kotlinx.serialization.Serializable

@Serializable
data class Welcome(
    val version: Int = 1,
    val slot: Int,
    val mtu: Int = MTU,
)
