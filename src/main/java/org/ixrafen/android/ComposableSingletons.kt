/*
 * Stores fixed pieces of Compose UI as lambda values in one object: a badge, an introductory card,
 * button labels, titles and a consent text. Each value is created once, so callers pass the same
 * lambda instance every time they fill a content slot. Lambdas with a RowScope receiver fit slots
 * that take that receiver, such as button content, while the plain ones fit title or text slots.
 * None of them holds state or reads input; each only emits Text, Spacer or Column.
 */
package org.ixrafen.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable content for the main screen, its buttons and dialogs.
object `ComposableSingletons$MainActivityKt` {
    /**
     * No colour is given, so the text takes its colour from the surrounding content, while the 2sp
     * letter spacing and padding shape the small tag.
     */
    internal val badge: @Composable () -> Unit = {
        Text(
            text = "PRIVATE VPN",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            fontSize = 10.sp,
            letterSpacing = 2.sp
        )
    }

    /**
     * The ColumnScope receiver goes unused; the nested Column puts the 20dp padding around both
     * texts together.
     */
    internal val startCard: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                text = "Start with your server",
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(8.dp))
            // This grey is a fixed opaque ARGB value, so it stays the same under any theme colour
            // scheme, unlike the typography taken from MaterialTheme.
            Text(
                text = "Import the JSON profile created by your Ixrafen server. Save a fallback before you need it.",
                color = Color(0xFF65756E),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * At 12sp this label is smaller than the other button labels, which keep the default size.
     */
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            fontSize = 12.sp
        )
    }

    internal val importFileLabel: @Composable RowScope.() -> Unit = {
        Text("Import file")
    }

    internal val pasteProfileLabel: @Composable RowScope.() -> Unit = {
        Text("Paste profile")
    }

    internal val importLabel: @Composable RowScope.() -> Unit = {
        Text("Import")
    }

    internal val cancelPasteLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val pasteTitle: @Composable () -> Unit = {
        Text("Paste a profile")
    }

    internal val pasteFieldLabel: @Composable () -> Unit = {
        Text("Ixrafen JSON")
    }

    internal val runReportLabel: @Composable RowScope.() -> Unit = {
        Text("Run test and upload")
    }

    internal val retryUploadLabel: @Composable RowScope.() -> Unit = {
        Text("Retry upload")
    }

    internal val shareReportLabel: @Composable RowScope.() -> Unit = {
        Text("Share report")
    }

    internal val runAndSendLabel: @Composable RowScope.() -> Unit = {
        Text("Run and send")
    }

    /**
     * This has the same content as cancelPasteLabel but is a separate instance.
     */
    internal val cancelReportLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val reportTitle: @Composable () -> Unit = {
        Text("Send a connection report?")
    }

    /**
     * This is a fixed string, so it stays the same if the data sent in a report changes.
     */
    internal val reportConsent: @Composable () -> Unit = {
        Text("Ixrafen will connect, disconnect, and upload connection stages, timings, Android version, and network type to reports.example. The report excludes profiles, credentials, device identifiers, and traffic contents. Reports are kept for 7 days.")
    }
}
