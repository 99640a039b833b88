/*
 * Persists the imported profiles and the chosen id as one JSON file through AtomicFile, and
 * mirrors the saved value in a state flow that the screen collects. Each change builds a new Saved
 * from the current value, writes it, and only then publishes it, so the flow never shows a value
 * whose write failed. The mutators are synchronized, so two changes cannot both build on the same
 * old value.
 */
package org.ixrafen.android

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable
import org.ixrafen.VpnProfile
import org.ixrafen.profileJson

/** The imported profiles and the selected one, kept in one file. */
class ProfileStore(file: File) {
    @Serializable
    data class Saved(val profiles: List<VpnProfile> = emptyList(), val selected: String? = null)

    private val storage = AtomicFile(file)
    val state = MutableStateFlow(load())

    /** The profile that Connect and the report use: the chosen one, else the first. */
    val selected: VpnProfile?
        get() = state.value.let { saved -> saved.profiles.find { it.id == saved.selected } ?: saved.profiles.firstOrNull() }

    /** Adds the profiles; one with an id already held replaces it in place. */
    @Synchronized
    fun importProfiles(profiles: List<VpnProfile>) {
        // For example, stored [a, b] plus imported [b2, c], where b2 has b's id, gives [a, b2, c].
        // Known ids keep their position, and new ones are appended in import order.
        val byId = profiles.associateBy { it.id }
        val kept = state.value.profiles.map { byId[it.id] ?: it }
        save(state.value.copy(profiles = kept + profiles.filter { new -> kept.none { it.id == new.id } }))
    }

    @Synchronized
    fun select(id: String) = save(state.value.copy(selected = id))

    /**
     * Removing the selected profile clears the saved choice, so selected falls back to the first
     * remaining profile.
     */
    @Synchronized
    fun remove(id: String) = save(state.value.let { saved ->
        saved.copy(profiles = saved.profiles.filter { it.id != id }, selected = saved.selected.takeIf { it != id })
    })

    /**
     * A missing file makes readFully throw an IOException, so the store starts out empty.
     */
    private fun load(): Saved = try {
        profileJson.decodeFromString<Saved>(storage.readFully().decodeToString())
    } catch (_: IOException) {
        Saved()
    }

    private fun save(saved: Saved) {
        val output = storage.startWrite()
        try {
            output.write(profileJson.encodeToString(Saved.serializer(), saved).encodeToByteArray())
            storage.finishWrite(output)
        } catch (error: IOException) {
            storage.failWrite(output)
            throw error
        }
        state.value = saved
    }
}
