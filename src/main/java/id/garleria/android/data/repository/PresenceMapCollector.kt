package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangUserPresence
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Sync presence map from Erlang into `_availableUsers`. */
internal object PresenceMapCollector : FlowCollector<Map<String, ErlangUserPresence>> {
    override suspend fun emit(value: Map<String, ErlangUserPresence>) {
        // An empty map leaves every user's presence unchanged rather than marking anyone offline.
        if (value.isNotEmpty()) {
            ChatRepository._availableUsers.update { users ->
                users.map { u ->
                    // The map is keyed by jid; a user's id is its local part
                    val presence = value[u.id] ?: value[u.username] ?: value.values.find { it.jid.substringBefore("@") == u.id }
                    if (presence != null) {
                        u.copy(
                            isOnline = presence.isOnline,
                            lastSeenText = presence.statusText
                        )
                    } else u
                }
            }
        }
    }
}
