package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus

internal suspend fun retrySendMessageBlock(
    conversationId: String,
    failed: Message,
    messageId: String
) {
    try {
        ErlangBackendManager.sendMessage(
            conversationId,
            failed.content,
            conversationId,
            messageId
        )
        // It stays in the outbox until the server acks it (AckCollector sets SENT, then DELIVERED).
    } catch (e: Exception) {
        // Any exception marks FAILED.
        ChatRepository.updateMessageStatus(conversationId, messageId, MessageStatus.FAILED)
    }
}
