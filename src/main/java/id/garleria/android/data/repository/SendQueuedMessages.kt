package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import kotlinx.coroutines.flow.update

/**
 * Iterate over outbox and send each queued message via Erlang, or mark it FAILED on error. A message
 * stays in the outbox until the server acks it (AckCollector), so it goes out again on reconnect.
 */
internal suspend fun ChatRepository.flushOutboxQueueBlock(queued: List<Message>) {
    // Messages go out one at a time in list order.
    queued.forEach { msg ->
        try {
            ErlangBackendManager.sendMessage(msg.conversationId, msg.content, msg.conversationId, msg.id)

            // Clean up [Outbox] prefix if needed
            _conversations.update { conversations ->
                conversations.map { conv ->
                    if (conv.id == msg.conversationId) {
                        // Removes every outbox marker from the preview and leaves previews without
                        // one unchanged.
                        conv.copy(lastMessage = conv.lastMessage.replace("🕒 [Outbox] ", ""))
                    } else conv
                }
            }
        } catch (e: Exception) {
            // A failed message is marked FAILED, and the loop continues with the next one.
            updateMessageStatus(msg.conversationId, msg.id, MessageStatus.FAILED)
        }
    }
}
