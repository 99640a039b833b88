/*
 * Clears the probe message so no stale check result shows.
 */
package org.ixrafen.android

import androidx.compose.runtime.MutableState

suspend fun resetProbe(probe: MutableState<String?>) {
    probe.value = null
}
