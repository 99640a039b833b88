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
     * Small uppercase badge: 10sp text with 2sp letter spacing inside 12dp by 7dp padding.
     */
    internal val `lambda$1504977384`: @Composable () -> Unit = {
        Text(
            text = "PRIVATE VPN",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            fontSize = 10.sp,
            letterSpacing = 2.sp
        )
    }

    /**
     * The ColumnScope receiver is not used. The inner Column applies its own 20dp padding so the
     * heading and body stay inset together.
     */
    internal val `lambda$_1554299901`: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                text = "Start with your server",
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(8.dp))
            // Colour is a fixed ARGB value, not taken from the MaterialTheme colour scheme, while
            // the text style does come from the theme.
            Text(
                text = "Import the JSON profile created by your Ixrafen server. Save a fallback before you need it.",
                color = Color(0xFF65756E),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * RowScope receivers mark these as button content slots.
     */
    internal val `lambda$_453855738`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            fontSize = 12.sp
        )
    }

    internal val `lambda$_2104189127`: @Composable RowScope.() -> Unit = {
        Text("Import file")
    }

    internal val `lambda$2064948578`: @Composable RowScope.() -> Unit = {
        Text("Paste profile")
    }

    internal val `lambda$1715157400`: @Composable RowScope.() -> Unit = {
        Text("Import")
    }

    internal val `lambda$_416193322`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$541832305`: @Composable () -> Unit = {
        Text("Paste a profile")
    }

    internal val `lambda$620478646`: @Composable () -> Unit = {
        Text("Ixrafen JSON")
    }

    internal val `lambda$1125323268`: @Composable RowScope.() -> Unit = {
        Text("Run test and upload")
    }

    internal val `lambda$2137828079`: @Composable RowScope.() -> Unit = {
        Text("Retry upload")
    }

    internal val `lambda$744597268`: @Composable RowScope.() -> Unit = {
        Text("Share report")
    }

    internal val `lambda$_98509144`: @Composable RowScope.() -> Unit = {
        Text("Run and send")
    }

    internal val `lambda$400047658`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_1514735249`: @Composable () -> Unit = {
        Text("Send a connection report?")
    }

    /**
     * Consent text shown before a report is sent. It states what the upload includes and excludes
     * and that reports are kept for 7 days, so any change to what the report sends should be
     * matched here.
     */
    internal val `lambda$_1265456848`: @Composable () -> Unit = {
        Text("Ixrafen will connect, disconnect, and upload connection stages, timings, Android version, and network type to reports.example. The report excludes profiles, credentials, device identifiers, and traffic contents. Reports are kept for 7 days.")
    }
}
