/*
 * After a 500 ms pause, checks the incoming message against the auto-reply rules. On a match, it
 * records the rule as triggered and may show a typing indicator. It then appends a reply from the
 * current user that quotes the incoming message, and updates the conversation preview. With no
 * match, no state changes.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import java.util.UUID

suspend fun simulateIncomingCustomerMessageReply(
    content: String,
    senderName: String,
    targetConv: Conversation,
    conversationId: String,
    incomingId: String
) {
    delay(500)
    val match = ChatRepository.evaluateAutoReplyRule(content, senderName, targetConv.name, targetConv.type, conversationId)
    if (match != null) {
        ChatRepository.recordRuleTriggered(match.rule.id)
        // Simulate typing if enabled
        val config = ChatRepository._autoReplyEngineConfig.value
        if (config.simulateTyping) {
            ChatRepository.setTypingStatus(conversationId, true, "${ChatRepository._currentUser.value.displayName} sedang membalas...")
            // The typing indicator lasts at least 600 ms: a delayMs of 200 still waits 600, while
            // 2000 waits 2000.
            val delayMs = config.delayMs.coerceAtLeast(600L)
            delay(delayMs)
            ChatRepository.setTypingStatus(conversationId, false, null)
        }
        
        // The id is msg_ar_ followed by the first eight characters of a random UUID.
        val replyId = "msg_ar_${UUID.randomUUID().toString().take(8)}"
        val replyTime = System.currentTimeMillis()
        // The user is read again after the typing delay, so the reply carries the identity current
        // at send time.
        val currentUser = ChatRepository._currentUser.value
        val replyMsg = Message(
            id = replyId,
            conversationId = conversationId,
            senderId = currentUser.id,
            senderName = currentUser.displayName,
            senderAvatarUrl = currentUser.avatarUrl,
            content = match.evaluatedReply,
            type = MessageType.TEXT,
            replyToId = incomingId,
            replyToContent = content,
            replyToSender = senderName,
            status = MessageStatus.SENT,
            timestamp = replyTime
        )
        
        ChatRepository._messagesByConversation.update { currentMap ->
            val current = currentMap[conversationId] ?: emptyList()
            // A conversation with no message list yet gets a list holding only the reply.
            currentMap + (conversationId to (current + replyMsg))
        }
        // Only the target conversation's preview fields change. Re-sorting by lastMessageTime then
        // moves it to the front.
        ChatRepository._conversations.update { convs ->
            convs.map { 
                if (it.id == conversationId) it.copy(lastMessage = match.evaluatedReply, lastMessageTime = replyTime, lastMessageType = MessageType.TEXT, lastMessageStatus = MessageStatus.SENT, lastMessageSenderId = currentUser.id) else it 
            }.sortedByDescending { it.lastMessageTime }
        }
    }
}
