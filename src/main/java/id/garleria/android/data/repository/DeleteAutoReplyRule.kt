/*
 * Sends a rule deletion to the backend under the stored token; every Exception thrown on the way
 * is logged and swallowed, so callers never see a failure.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.TokenStore

/** Removes an auto-reply rule from the backend; skipped when no auth token is stored. */
internal suspend fun ChatRepository.persistAutoReplyRuleDeletion(ruleId: String) {
        try {
            // Without appContext the token is null, so the blank check below returns too.
            val token = appContext?.let { TokenStore(it).getToken() }
            if (token.isNullOrBlank()) return
            val api = GarleriaApiClient()
            api.deleteAutoReplyRule(ruleId, token)
            android.util.Log.d("ChatRepository", "deleteAutoReplyRule: synced to backend")
        } catch (e: Exception) {
            android.util.Log.e("ChatRepository", "deleteAutoReplyRule sync error: ${e.message}", e)
        }

}
