/*
 * Builds the single Compose screen from the app's store, status and diagnostics flows. It turns
 * button presses into store changes, file or pasted profile imports, a VPN consent request,
 * service start and stop intents, an internet check, and a consented diagnostic report. State that
 * only the screen needs, such as open dialogs, pasted text and the check result, lives in
 * mutableStateOf fields; setting any of them recomposes the screen. Connecting passes through
 * VpnService.prepare and the consent launcher before the service starts.
 */
package org.ixrafen.android

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.ixrafen.parseProfiles

/**
 * The main screen. Its fixed texts come from `ComposableSingletons$MainActivityKt`; every
 * composable lambda written here captures something, so the Compose compiler makes no class of
 * that name for this file.
 */
class MainActivity : ComponentActivity() {
    /**
     * Resolved on each use, so it is valid only once the activity is attached to its application.
     */
    private val app get() = application as IxrafenApp
    /**
     * Source of the fixed badge, card, label, title and consent composables passed as content
     * below.
     */
    private val texts = `ComposableSingletons$MainActivityKt`
    /**
     * Shown in the error color. It is passed to importProfiles for file imports, and a successful
     * paste clears it.
     */
    private val error = mutableStateOf<String?>(null)
    /**
     * Text of the last internet check; the LaunchedEffect in Screen resets it.
     */
    private val probe = mutableStateOf<String?>(null)
    /**
     * True while a check runs; it disables the check button so that a second check cannot start
     * meanwhile.
     */
    private val checking = mutableStateOf(false)
    private val pasting = mutableStateOf(false)
    private val pasted = mutableStateOf("")
    private val consenting = mutableStateOf(false)

    /**
     * Registered as a field so the launcher exists before the activity starts, as the Activity
     * Result API requires. A cancelled pick gives a null uri and is ignored.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { importProfiles(app, this@MainActivity, uri, error) }
    }
    /**
     * Starts the service only when the user accepted the system VPN dialog; a refusal does
     * nothing.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startForegroundService(Intent(this, TunnelService::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Screen() } }
    }

    @Composable
    private fun Screen() {
        // collectAsState subscribes to these flows, so any change to the store, status or report
        // recomposes the screen.
        val saved by app.store.state.collectAsState()
        val status by app.status.collectAsState()
        val report by app.diagnostics.state.collectAsState()
        // Read on every recomposition, so it follows the latest saved state, including the
        // fallback to the first profile.
        val selected = app.store.selected
        // Keyed on connected, so resetProbe runs on first composition and again whenever the
        // tunnel connects or drops.
        LaunchedEffect(status.connected) { resetProbe(probe) }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(shape = RoundedCornerShape(50), color = Color(0xFFDCEFE5), content = texts.badge)
            if (saved.profiles.isEmpty()) Card(Modifier.fillMaxWidth(), content = texts.startCard)
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { picker.launch(arrayOf("application/json")) }, content = texts.importFileLabel)
                // The field is cleared each time the dialog opens, so text from an earlier paste
                // is not reused.
                OutlinedButton(onClick = { pasted.value = ""; pasting.value = true }, content = texts.pasteProfileLabel)
            }
            for (profile in saved.profiles) {
                // Tapping the card and tapping its radio both select the profile. The radio
                // reflects the effective selection, so with no choice saved, the first profile
                // shows as chosen.
                Card(Modifier.fillMaxWidth().clickable { app.store.select(profile.id) }) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = profile.id == selected?.id, onClick = { app.store.select(profile.id) })
                        Column(Modifier.weight(1f)) {
                            Text(profile.name)
                            Text(profile.endpoints.joinToString(" · ") { it.transportLabel }, style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton(onClick = { app.store.remove(profile.id) }, content = texts.removeLabel)
                    }
                }
            }
            // Connect, status and report controls appear whenever any profile exists, because
            // selected falls back to the first one.
            if (selected != null) {
                Text(status.message)
                // The label and action follow running, not connected, so a tunnel that is still
                // connecting can be stopped.
                Button(onClick = { if (status.running) stopTunnel() else connect() }) {
                    Text(if (status.running) "Disconnect" else "Connect")
                }
                if (status.connected) {
                    OutlinedButton(onClick = { checkInternet() }, enabled = !checking.value) {
                        Text(if (checking.value) "Checking internet…" else "Check internet")
                    }
                }
                probe.value?.let { Text(it) }
                // Only opens the consent dialog; the report itself runs from that dialog's confirm
                // button, and the button is disabled while a report is busy.
                Button(onClick = { consenting.value = true }, enabled = !report.busy, content = texts.runReportLabel)
            }
            report.message?.let { Text(it) }
            report.report?.let { last ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Retry is offered only for a finished report that did not upload; share is
                    // offered for any report that exists.
                    if (!report.uploaded && !report.busy) {
                        OutlinedButton(onClick = uploadAction(app.diagnostics), content = texts.retryUploadLabel)
                    }
                    OutlinedButton(onClick = { share(last) }, content = texts.shareReportLabel)
                }
            }
        }
        if (pasting.value) AlertDialog(
            onDismissRequest = { pasting.value = false },
            confirmButton = { TextButton(onClick = { importPasted() }, content = texts.importLabel) },
            dismissButton = { TextButton(onClick = { pasting.value = false }, content = texts.cancelPasteLabel) },
            title = texts.pasteTitle,
            text = { OutlinedTextField(pasted.value, { pasted.value = it }, label = texts.pasteFieldLabel, minLines = 4) },
        )
        if (consenting.value) AlertDialog(
            onDismissRequest = { consenting.value = false },
            confirmButton = { TextButton(onClick = { runReport() }, content = texts.runAndSendLabel) },
            dismissButton = { TextButton(onClick = { consenting.value = false }, content = texts.cancelReportLabel) },
            title = texts.reportTitle,
            text = texts.reportConsent,
        )
    }

    /**
     * Closes the dialog first. Any parse or save error becomes one message, and a successful
     * import clears an earlier error.
     */
    private fun importPasted() {
        pasting.value = false
        error.value = try {
            app.store.importProfiles(parseProfiles(pasted.value))
            null
        } catch (_: Exception) {
            "Could not import profile. Choose a valid Ixrafen JSON file."
        }
    }

    private fun connect() {
        // prepare returns null when consent is already held, so the service starts directly;
        // otherwise the consent intent goes to vpnConsent.
        val request = VpnService.prepare(this)
        if (request != null) vpnConsent.launch(request) else startForegroundService(Intent(this, TunnelService::class.java))
    }

    private fun stopTunnel() {
        // Sent through startService with the stop action, which TunnelService handles in
        // onStartCommand by cancelling its job.
        startService(Intent(this, TunnelService::class.java).setAction("org.ixrafen.STOP"))
    }

    private fun checkInternet() {
        // Set before launching so the button is disabled on the next recomposition, even before
        // the check starts.
        checking.value = true
        lifecycleScope.launch { runInternetCheck(probe, checking) }
    }

    private fun runReport() {
        consenting.value = false
        // Does nothing when no profile exists.
        app.store.selected?.let(app.diagnostics::run)
    }

    private fun share(report: DiagnosticReport) {
        val send = Intent(Intent.ACTION_SEND).setType("application/json")
            .putExtra(Intent.EXTRA_TEXT, app.diagnostics.shareText(report))
        startActivity(Intent.createChooser(send, null))
    }
}
