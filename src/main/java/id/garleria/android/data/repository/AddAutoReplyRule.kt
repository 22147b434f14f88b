package id.garleria.android.data.repository

import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.TokenStore

/** Syncs a new auto-reply rule to the backend; skipped when no auth token is stored. */
internal suspend fun ChatRepository.addAutoReplyRuleRemote(keyword: String, replyMessage: String) {
        // Errors are logged, not thrown, and the rule is not resent.
        try {
            val token = appContext?.let { TokenStore(it).getToken() }
            // A null appContext also gives a null token, so nothing is synced.
            if (token.isNullOrBlank()) {
                return
            }
            val api = GarleriaApiClient()
            api.addAutoReplyRule(keyword, replyMessage, token)
            android.util.Log.d("ChatRepository", "addAutoReplyRule: synced to backend")
        } catch (e: Exception) {
            android.util.Log.e("ChatRepository", "addAutoReplyRule sync error: ${e.message}", e)
        }

}
