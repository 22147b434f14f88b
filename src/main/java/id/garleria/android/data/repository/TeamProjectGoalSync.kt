/*
 * Sends a trimmed project goal for a group conversation to the backend with the stored token. It
 * logs success and catches any Exception, so the caller never sees a failure.
 */
package id.garleria.android.data.repository

import android.util.Log
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.TokenStore

internal suspend fun syncTeamProjectGoalMetadata(conversationId: String, newGoal: String) {
    try {
        // With no app context the token is null, and the update is still sent.
        val liveToken = ChatRepository.appContext?.let { TokenStore(it).getToken() }
        GarleriaApiClient().updateGroupMetadata(
            groupId = conversationId,
            projectGoal = newGoal.trim(),
            token = liveToken,
        )
        Log.d("ChatRepository", "updateTeamProjectGoal: synced metadata to backend")
    } catch (e: Exception) {
        Log.e("ChatRepository", "updateTeamProjectGoal sync error: ${e.message}", e)
    }
}
