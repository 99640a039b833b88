/*
 * Serializable diagnostics report whose defaults fill in a random id, app version, API level and
 * wall-clock start time.
 */
package org.ixrafen.android

import android.os.Build
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticReport(
    val schema: Int = 1,
    val id: String = UUID.randomUUID().toString(),
    val appVersion: String = BuildConfig.VERSION_NAME,
    val androidApi: Int = Build.VERSION.SDK_INT,
    val startedAt: Long = System.currentTimeMillis(),
    val events: List<DiagnosticEvent>
)
