/*
 * Pushes one conversation's team expiry from the in-memory conversation list to the backend,
 * logging failures instead of throwing them.
 */
package id.garleria.android.data.repository

import android.util.Log
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.TokenStore

/**
 * Sync the team's expiry time to the backend.
 */
internal suspend fun ChatRepository.extendTeamSync(conversationId: String) {
    try {
        val conv = _conversations.value.firstOrNull { it.id == conversationId }
        // An unknown conversation or one without team metadata sends 0 as the expiry.
        val expiresAt = conv?.teamMetadata?.expiresAt ?: 0L
        // The token stays null when appContext is unset.
        val token = appContext?.let { TokenStore(it).getToken() }
        GarleriaApiClient().updateGroupMetadata(conversationId, expiresAt = expiresAt, token = token)
        Log.d("ChatRepository", "extendTeam: synced metadata to backend")
    } catch (e: Exception) {
        Log.e("ChatRepository", "extendTeam sync error: ${e.message}", e)
    }
}
