package id.garleria.android.data.repository

import id.garleria.android.data.model.AutoReplyRule
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.TokenStore
import kotlinx.coroutines.flow.update

/** Syncs a new auto-reply rule to the backend; skipped when no auth token is stored. */
// The local rule [localId] then takes the id the server gave it, so deleting it deletes the server's.
internal suspend fun ChatRepository.addAutoReplyRuleRemote(localId: String, keyword: String, replyMessage: String) {
        // Errors are logged, not thrown, and the rule is not resent.
        try {
            val token = appContext?.let { TokenStore(it).getToken() }
            // A null appContext also gives a null token, so nothing is synced.
            if (token.isNullOrBlank()) {
                return
            }
            val api = GarleriaApiClient()
            val serverId = api.addAutoReplyRule(keyword, replyMessage, token) ?: return
            _autoReplyRules.update { list -> list.map { if (it.id == localId) it.copy(id = serverId) else it } }
            android.util.Log.d("ChatRepository", "addAutoReplyRule: synced to backend")
        } catch (e: Exception) {
            android.util.Log.e("ChatRepository", "addAutoReplyRule sync error: ${e.message}", e)
        }

}

/** The signed-in user's rules as the server keeps them, ahead of any added since sign-in. */
internal suspend fun ChatRepository.loadAutoReplyRules(token: String) {
    val server = GarleriaApiClient().fetchAutoReplyRules(token) ?: return
    val rules = server.map { r ->
        val rule = AutoReplyRule(id = r.id, triggerKeyword = r.keyword.trim().lowercase(), replyMessage = r.reply.trim(), isEnabled = r.enabled, priority = 5)
        rule.copy(title = "Aturan: ${rule.getAllKeywords().firstOrNull().orEmpty()}")
    }
    _autoReplyRules.update { list -> rules + list.filter { r -> rules.none { it.id == r.id } } }
}
