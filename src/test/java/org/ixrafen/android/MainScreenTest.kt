/*
 * Covers importing, selecting and removing profiles on the main screen, with no server involved.
 * profileText builds one profile's JSON, and bundle joins two profiles with different ids and
 * transports. Imports go through the document picker (whose result Robolectric delivers, backed by
 * a registered content stream), through the paste dialog, or straight into app.store. The last
 * test uses ProfileStore on a file of its own and opens new instances on it to show that state
 * survives a reload.
 */
package org.ixrafen.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.ixrafen.parseProfiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Must match the app's text exactly, because tests find the message by that text.
 */
private const val IMPORT_ERROR = "Could not import profile. Choose a valid Ixrafen JSON file."

/**
 * The defaults give one https endpoint with slot 7. Tests change slot to get a profile the app
 * refuses, or transport to get a second kind of endpoint.
 */
fun profileText(id: String, name: String, transport: String = "https", slot: Int = 7) =
    """{"id":"$id","name":"$name","slot":$slot,"endpoints":[{"host":"vpn.example","address":"127.0.0.1",""" +
        """"token":"${"A".repeat(43)}","transport":"$transport"}]}"""

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as IxrafenApp
    /**
     * The second profile uses another transport, and the picker test looks for that transport's
     * label.
     */
    private val bundle = """{"profiles":[${profileText("home", "Home")},${profileText("work", "Work", "minecraft")}]}"""

    @Test
    fun opensWithBadgeAndStartCard() {
        rule.onNodeWithText("PRIVATE VPN").assertIsDisplayed()
        rule.onNodeWithText("Start with your server").assertIsDisplayed()
        rule.onNodeWithText("Import file").assertIsDisplayed()
        rule.onNodeWithText("Paste profile").assertIsDisplayed()
    }

    @Test
    fun importFileThroughPickerAndRefuseOversize() {
        // One character past 65,536. Nothing may be stored, as shown when the valid bundle later
        // leaves exactly two profiles.
        pick("x".repeat(65_537))
        rule.waitUntil(5_000) { rule.onAllNodesWithText(IMPORT_ERROR).fetchSemanticsNodes().isNotEmpty() }
        pick(bundle)
        // Polls for up to 5 s, since the picked file's import is not yet finished when pick
        // returns.
        rule.waitUntil(5_000) { app.store.state.value.profiles.size == 2 }
        rule.onNodeWithText("Home").assertIsDisplayed()
        rule.onNodeWithText("Minecraft TCP").assertIsDisplayed()
        rule.onNodeWithText(IMPORT_ERROR).assertDoesNotExist()
    }

    @Test
    fun pasteImportsAndCancelStoresNothing() {
        // Cancel stores nothing. A slot of 1 is refused with the error and still stores nothing.
        // The default profile is accepted and replaces the start card.
        paste(profileText("home", "Home"), "Cancel")
        assertTrue(app.store.state.value.profiles.isEmpty())
        paste(profileText("home", "Home", slot = 1), "Import")
        rule.onNodeWithText(IMPORT_ERROR).assertIsDisplayed()
        assertTrue(app.store.state.value.profiles.isEmpty())
        paste(profileText("home", "Home"), "Import")
        rule.onNodeWithText("Home").assertIsDisplayed()
        rule.onNodeWithText("Start with your server").assertDoesNotExist()
        rule.onNodeWithText(IMPORT_ERROR).assertDoesNotExist()
    }

    @Test
    fun selectAndRemove() {
        // Importing on the UI thread skips the picker and dialog, which this test does not need.
        rule.runOnUiThread { app.store.importProfiles(parseProfiles(bundle)) }
        rule.onNodeWithText("Work").performClick()
        assertEquals("work", app.store.selected?.id)
        // Index 1 is Work's button, as Work disappearing afterwards confirms. Removing the
        // selected profile moves the selection to the one left.
        rule.onAllNodesWithText("Remove")[1].performClick()
        rule.onNodeWithText("Work").assertDoesNotExist()
        assertEquals("home", app.store.selected?.id)
    }

    @Test
    fun storeReplacesByIdAndSurvivesReload() {
        // ProfileStore is given its own file here, and each new instance on that file acts as a
        // reload.
        val file = File(app.noBackupFilesDir, "rules.json")
        ProfileStore(file).apply {
            importProfiles(parseProfiles(bundle))
            select("work")
            // Importing an existing id replaces that profile in place, so the renamed profile
            // stays first and the selection of work is kept.
            importProfiles(parseProfiles(profileText("home", "Home renamed")))
        }
        val reloaded = ProfileStore(file)
        assertEquals(listOf("Home renamed", "Work"), reloaded.state.value.profiles.map { it.name })
        assertEquals("work", reloaded.selected?.id)
        reloaded.remove("work")
        // Removal is written to the file. A fresh instance sees only home and has it selected.
        assertEquals(listOf("home"), ProfileStore(file).state.value.profiles.map { it.id })
        assertEquals("home", ProfileStore(file).selected?.id)
    }

    private fun pick(text: String) {
        val file = File.createTempFile("profile", ".json", app.cacheDir).apply { writeText(text) }
        val uri = Uri.fromFile(file)
        // Makes the content resolver serve this file's contents when the uri is opened.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        rule.onNodeWithText("Import file").performClick()
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals(listOf("application/json"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
        // Hands the uri back to the activity as the document the user picked.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    private fun paste(text: String, button: String) {
        rule.onNodeWithText("Paste profile").performClick()
        rule.onNodeWithText("Paste a profile").assertIsDisplayed()
        rule.onNodeWithText("Ixrafen JSON").performTextInput(text)
        rule.onNodeWithText(button).performClick()
        // The dialog must close after either button, even when the import fails.
        rule.onNodeWithText("Paste a profile").assertDoesNotExist()
    }
}
