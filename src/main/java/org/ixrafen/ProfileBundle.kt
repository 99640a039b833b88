/*
 * Serializable list of VpnProfile entries; parseProfiles accepts only version 1.
 */
package org.ixrafen

import kotlinx.serialization.Serializable

@Serializable
data class ProfileBundle(val profiles: List<VpnProfile>, val version: Int = 1)
