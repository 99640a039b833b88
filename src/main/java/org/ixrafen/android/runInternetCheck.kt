/*
 * Runs the connectivity probe on the IO dispatcher, then writes the outcome message to probe and
 * clears the checking flag.
 */
package org.ixrafen.android

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runInternetCheck(probe: MutableState<String?>, checking: MutableState<Boolean>) {
    val ok = withContext(Dispatchers.IO) { probeInternet() }
    probe.value = if (ok) "Internet verified through the VPN."
        else "Internet check failed. The tunnel may be connected without usable internet."
    checking.value = false
}
