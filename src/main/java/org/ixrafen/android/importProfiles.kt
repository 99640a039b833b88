package org.ixrafen.android

import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importProfiles(
    app: IxrafenApp, activity: MainActivity, uri: Uri, error: MutableState<String?>,
) { try {
    val profiles = withContext(Dispatchers.IO) { readProfiles(activity, uri) }
    app.store.importProfiles(profiles)
    // The error is cleared only after the store accepts the profiles.
    error.value = null
} catch (e: CancellationException) {
    // Cancellation, such as the screen closing, propagates instead of showing as an import error.
    throw e
} catch (e: Exception) {
    // Read, size, parse and store failures all show this one message.
    error.value = "Could not import profile. Choose a valid Ixrafen JSON file." } }
