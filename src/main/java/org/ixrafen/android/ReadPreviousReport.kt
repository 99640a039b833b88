/*
 * Loads the saved report, yielding null when the file is missing or unreadable or its JSON does
 * not decode as a report.
 */
package org.ixrafen.android

import java.io.IOException

internal fun ConnectionDiagnostics.readPreviousReport(): DiagnosticReport? = try {
    json.decodeFromString<DiagnosticReport>(storage.readFully().decodeToString())
} catch (_: IOException) {
    null
} catch (_: IllegalArgumentException) {
    null
}
