/*
 * Applies one reaction event to the message it names in the event's conversation. The whole
 * message map is replaced in a single atomic update, so concurrent writers can't lose each other's
 * changes.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangReactionEvent
import id.garleria.android.data.model.Reaction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal object ReactionCollector : FlowCollector<ErlangReactionEvent> {
    override suspend fun emit(value: ErlangReactionEvent) {
        ChatRepository._messagesByConversation.update { map ->
            val msgs = map[value.conversationId] ?: emptyList()
            // An unknown conversation id still gets an entry in the map, holding an empty list.
            map + (value.conversationId to msgs.map {
                if (it.id == value.messageId) {
                    // Drops any earlier reaction with this user and emoji, so adding twice never
                    // duplicates and a removal clears it.
                    val reactions = it.reactions.filter {
                        !(it.userId == value.userId && it.emoji == value.emoji)
                    }.let { rx ->
                        if (value.isAdded)
                            // The display name is the user id up to "@", so "ana@host" becomes
                            // "ana"; an id without "@" is used whole.
                            rx + Reaction(
                                emoji = value.emoji,
                                userId = value.userId,
                                userName = value.userId.substringBefore("@")
                            )
                        else rx
                    }
                    it.copy(reactions = reactions)
                } else it
            })
        }
    }
}
