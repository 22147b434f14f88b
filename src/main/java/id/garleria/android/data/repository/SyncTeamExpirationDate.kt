/*
 * Pushes a group's new expiry time to the backend through updateGroupMetadata. It uses the stored
 * token when an app context exists and a null token otherwise. Failures are logged, not rethrown.
 */
package id.garleria.android.data.repository

import android.util.Log
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.TokenStore

suspend fun ChatRepository.syncTeamExpirationDate(conversationId: String, newExpiresAt: Long) {
    try {
        val backendToken = appContext?.let { TokenStore(it).getToken() }
        GarleriaApiClient().updateGroupMetadata(
            groupId = conversationId,
            expiresAt = newExpiresAt,
            token = backendToken
        )
        Log.d("ChatRepository", "setTeamExpirationDate: synced metadata to backend")
    } catch (e: Exception) {
        Log.e("ChatRepository", "setTeamExpirationDate sync error: ${e.message}", e)
    }
}
