/*
 * Copies each entry of a typing-state map onto the conversation whose id equals the entry's
 * user-id key. Each entry runs its own atomic update of the shared conversation list, and a key
 * matching no conversation changes nothing.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangTypingEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal object TypingEventsCollector : FlowCollector<Map<String, ErlangTypingEvent>> {
    override suspend fun emit(value: Map<String, ErlangTypingEvent>) {
        value.forEach { (userId, event) ->
            ChatRepository._conversations.update { conversations ->
                conversations.map { conv ->
                    if (conv.id == userId) {
                        // The name is cleared when typing stops, so a stale name never stays on
                        // screen.
                        conv.copy(
                            isTyping = event.isTyping,
                            typingUserName = if (event.isTyping) event.userName else null
                        )
                    } else conv
                }
            }
        }
    }
}
