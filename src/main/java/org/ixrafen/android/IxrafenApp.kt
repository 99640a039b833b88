/*
 * Holds the process-wide state that the activity and the service share: the tunnel status flow,
 * plus the profile store and diagnostics, which are created once in onCreate and exposed through
 * lateinit fields.
 */
package org.ixrafen.android

import android.app.Application
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

class IxrafenApp : Application() {
    /** Set by TunnelService, read by the screen and the diagnostics. */
    val status = MutableStateFlow(TunnelStatus())
    lateinit var store: ProfileStore
        private set
    lateinit var diagnostics: ConnectionDiagnostics
        private set

    override fun onCreate() {
        super.onCreate()
        store = ProfileStore(File(noBackupFilesDir, "profiles.json"))
        diagnostics = ConnectionDiagnostics(this)
    }
}
