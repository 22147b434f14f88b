package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import kotlinx.coroutines.delay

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

        delay(60)
        ChatRepository.updateMessageStatus(conversationId, messageId, MessageStatus.SENT)
        // Leaves the outbox only after sendMessage returns without throwing, so a failed attempt
        // stays queued.
        ChatRepository.removeFromOutbox(messageId)

        delay(180)
        ChatRepository.updateMessageStatus(conversationId, messageId, MessageStatus.DELIVERED)

    } catch (e: Exception) {
        // Any exception, even after SENT was set, marks FAILED.
        ChatRepository.updateMessageStatus(conversationId, messageId, MessageStatus.FAILED)
    }
}
