package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Iterate over outbox and send each queued message via Erlang, updating status to SENT and then DELIVERED, or to FAILED on error.
 */
internal suspend fun ChatRepository.flushOutboxQueueBlock(queued: List<Message>) {
    // Messages go out one at a time in list order, and each holds the loop for about 260 ms (80 +
    // 180) of delays.
    queued.forEach { msg ->
        try {
            ErlangBackendManager.sendMessage(msg.conversationId, msg.content, msg.conversationId, msg.id)
            // Update status to SENT after successful queue
            delay(80)
            updateMessageStatus(msg.conversationId, msg.id, MessageStatus.SENT)
            // The message leaves the outbox only after sendMessage succeeds and it is marked SENT.
            removeFromOutbox(msg.id)
            
            // Clean up [Outbox] prefix if needed
            _conversations.update { conversations ->
                conversations.map { conv ->
                    if (conv.id == msg.conversationId) {
                        // Removes every outbox marker from the preview and leaves previews without
                        // one unchanged.
                        conv.copy(lastMessageStatus = MessageStatus.SENT, lastMessage = conv.lastMessage.replace("🕒 [Outbox] ", ""))
                    } else conv
                }
            }
            delay(180)
            updateMessageStatus(msg.conversationId, msg.id, MessageStatus.DELIVERED)
            _conversations.update { conversations ->
                conversations.map { conv ->
                    if (conv.id == msg.conversationId) {
                        conv.copy(lastMessageStatus = MessageStatus.DELIVERED)
                    } else conv
                }
            }
        } catch (e: Exception) {
            // A failed message is marked FAILED, and the loop continues with the next one.
            updateMessageStatus(msg.conversationId, msg.id, MessageStatus.FAILED)
        }
    }
}
