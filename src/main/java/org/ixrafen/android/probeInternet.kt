package org.ixrafen.android

import java.net.URL

import javax.net.ssl.HttpsURLConnection

// Connectivity check: only an HTTP 204 from the probe URL counts as working
// internet; any failure or other response yields false.
suspend fun probeInternet(): Boolean = runCatching {
    val connection = URL("https://www.gstatic.com/generate_204")
        .openConnection() as HttpsURLConnection
    // Timeouts of 8 seconds each bound how long a hung check can take.
    connection.connectTimeout = 8000
    connection.readTimeout = 8000
    // A redirect returns its own non-204 code, so it counts as failure.
    connection.instanceFollowRedirects = false
    try {
        connection.responseCode == 204
    } finally {
        connection.disconnect()
    }
}.getOrDefault(false)
