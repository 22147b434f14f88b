package id.garleria.android.data.repository

import android.content.Context
import android.content.SharedPreferences

object DeltaBackupSyncManager {

    private const val PREF_NAME = "garleria_delta_sync_prefs"
    private const val KEY_LAST_SYNC_CHECKSUM = "last_sync_checksum"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Compares the current checksum with the last recorded sync.
     * Returns true if delta changes have occurred.
     */
    fun hasIncrementalChanges(context: Context, currentChatChecksum: String): Boolean {
        val prefs = getPrefs(context)
        // Before the first commit the last checksum reads as empty. Any non-empty current checksum
        // then counts as a change.
        val lastChecksum = prefs.getString(KEY_LAST_SYNC_CHECKSUM, "") ?: ""
        return currentChatChecksum != lastChecksum
    }

    /**
     * Records the checksum of the last completed sync.
     */
    fun commitDeltaSync(context: Context, newChecksum: String) {
        // apply() writes asynchronously. Later reads see the new checksum at once, but it may not
        // be on disk yet.
        getPrefs(context).edit().putString(KEY_LAST_SYNC_CHECKSUM, newChecksum).apply()
    }
}
