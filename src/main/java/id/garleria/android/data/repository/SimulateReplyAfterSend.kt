/*
 * Simulates the other side of a chat after the local user sends a message. It marks the message
 * read, shows a typing or recording indicator, then appends a reply and refreshes the conversation
 * summary. The reply text comes from a matching auto-reply rule if there is one, otherwise from a
 * generated smart reply. It runs only for the "user_me" sender in a conversation found in
 * _conversations. Its pauses use coroutine delay, so it must be called from a coroutine and takes
 * about 2.45 seconds.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.User
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun ChatRepository.notifyRecipient(
    conversationId: String,
    messageId: String,
    active: User,
    type: MessageType,
    content: String,
    previewText: String
) {
    // SENT and DELIVERED come from the server's acks (AckCollector), which also clear the outbox.
    val targetConv = _conversations.value.find { it.id == conversationId }
    // For any other active user, or a conversation not in the current list, nothing happens: there
    // is no status change, no indicator and no reply.
    if (active.id == "user_me" && targetConv != null) {
        // The 650 ms pause plus 1800 ms of typing puts the reply about 2.45 seconds after the
        // send.
        delay(650)
        updateMessageStatus(conversationId, messageId, MessageStatus.READ)

        // Determine respondingUser based on conversation id and type
        val respondingUser = when {
            // Each known id uses the matching user from availableUsers, falling back to a fixed
            // index in defaultUsers. getOrNull falls back again to index 1 when the default list
            // is shorter.
            targetConv.id == "conv_garleria_ai" ->
                availableUsers.find { it.id == "user_garleria_ai" } ?: defaultUsers[1]

            targetConv.id == "conv_umkm_nusantara" ->
                availableUsers.find { it.id == "user_umkm_nusantara" } ?: defaultUsers[2]

            targetConv.id == "conv_andi" ->
                availableUsers.find { it.id == "user_andi" } ?: defaultUsers.getOrNull(3) ?: defaultUsers[1]
            targetConv.id == "conv_budi" ->
                availableUsers.find { it.id == "user_budi" } ?: defaultUsers.getOrNull(4) ?: defaultUsers[1]
            targetConv.id == "conv_citra" ->
                availableUsers.find { it.id == "user_citra" } ?: defaultUsers.getOrNull(5) ?: defaultUsers[1]
            // Non-group conversations without a known id fall back to the "user_andi" responder,
            // and to the assistant while no such user is known.
            targetConv.type != ConversationType.GROUP -> {
                availableUsers.find { it.id == "user_andi" } ?: defaultUsers.getOrNull(3) ?: defaultUsers[1]
            }
            else -> {
                // Buat grup, pilih anggota real yang bukan "user_me", bukan GarleRia AI, dan bukan UMKM Nusantara
                availableUsers
                    .filter {
                        // If every available user is excluded, for example a list holding only
                        // user_me and the assistant, random() throws NoSuchElementException.
                        it.id != "user_me" &&
                        it.id != "user_garleria_ai" &&
                        it.id != "user_umkm_nusantara"
                    }
                    .random()
            }
        }

        // Voice messages get a recording indicator; every other type gets a typing one.
        val simulatedAction = if (type == MessageType.VOICE) "recording" else "typing"
        val simulatedText = "${respondingUser.displayName} ${if (simulatedAction == "recording") "sedang merekam suara..." else "sedang mengetik..."}"
        setTypingStatus(conversationId, true, simulatedText, simulatedAction)
        delay(1800) // 1.8 detik mengetik
        // The indicator is cleared before the reply is worked out, so it is already off while rule
        // matching or smart-reply generation runs.
        setTypingStatus(conversationId, false, null)

        // Evaluate auto-reply rules first
        val ruleMatchResult = evaluateAutoReplyRule(
            messageContent = content,
            senderName = active.displayName,
            conversationName = targetConv.name,
            conversationType = targetConv.type
        )

        // A matched rule's trigger is recorded before its reply is used. The smart reply is
        // generated only when no rule matched, and it is given the responder's name, while the
        // rule sees the sender's name.
        val autoReplyContent = if (ruleMatchResult != null) {
            recordRuleTriggered(ruleMatchResult.rule.id)
            ruleMatchResult.evaluatedReply
        } else {
            generateSmartReply(
                incomingContent = content,
                incomingType = type,
                convName = targetConv.name,
                senderName = respondingUser.displayName
            )
        }

        // Only the first 8 characters of a random UUID are kept, giving ids shaped like
        // msg_reply_1a2b3c4d.
        val replyMessageId = "msg_reply_${UUID.randomUUID().toString().take(8)}"
        val replyTimestamp = System.currentTimeMillis()
        
        // The reply inherits the conversation's ephemeral setting. With 30 seconds and a timestamp
        // of 1,000,000 ms, expiresAt is 1,030,000 ms; zero or a negative duration means no expiry.
        val isReplyEphemeral = targetConv.ephemeralDurationSeconds > 0
        val replyDuration = targetConv.ephemeralDurationSeconds
        val replyExpiresAt = if (isReplyEphemeral) {
            replyTimestamp + (replyDuration * 1000L)
        } else {
            null
        }

        // The reply is always plain text with status READ and quotes the sent message. Empty sent
        // content is quoted as the preview text instead.
        val replyMsg = Message(
            id = replyMessageId,
            conversationId = conversationId,
            senderId = respondingUser.id,
            senderName = respondingUser.displayName,
            senderAvatarUrl = respondingUser.avatarUrl,
            content = autoReplyContent,
            type = MessageType.TEXT,
            timestamp = replyTimestamp,
            replyToId = messageId,
            replyToContent = content.ifEmpty { previewText },
            replyToSender = active.displayName,
            isEphemeral = isReplyEphemeral,
            ephemeralDurationSeconds = replyDuration,
            expiresAt = replyExpiresAt,
            status = MessageStatus.READ
        )

        // Update message list
        _messagesByConversation.update { current ->
            val list = current[conversationId] ?: emptyList()
            // A conversation with no stored list starts a new one; the reply is always appended at
            // the end.
            current + (conversationId to list + replyMsg)
        }

        // Update conversation list summary
        _conversations.update { convList ->
            convList.map { conv ->
                if (conv.id == conversationId) {
                    // Group summaries prefix the reply with the responder's name, and unreadCount
                    // is reset to zero. Re-sorting newest first usually moves this conversation to
                    // the top.
                    conv.copy(
                        lastMessage = if (conv.type == ConversationType.GROUP) {
                            "${respondingUser.displayName}: $autoReplyContent"
                        } else {
                            autoReplyContent
                        },
                        lastMessageTime = replyTimestamp,
                        lastMessageType = MessageType.TEXT,
                        lastMessageStatus = MessageStatus.READ,
                        lastMessageSenderId = respondingUser.id,
                        unreadCount = 0
                    )
                } else conv
            }.sortedByDescending { it.lastMessageTime }
        }
    }
}
