package id.garleria.android.data.repository

import id.garleria.android.data.model.BroadcastRecipient
import id.garleria.android.data.model.BroadcastRecipientStatus
import id.garleria.android.data.model.BroadcastSessionStatus
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.User
import java.util.UUID
import kotlinx.coroutines.flow.update

/**
 * Menjalankan detik demi detik animasi penyiaran (broadcast) multi-fase dinamis.
 * Menggulung status satu per satu dan menulis teks pesan ke daftar percakapan asli secara mulus.
 */
internal suspend fun ChatRepository.sendBroadcastMessage(
    recipientItems: List<BroadcastRecipient>,
    sessionId: String,
    active: User,
    messageContent: String
) {
    recipientItems.forEachIndexed { index, item ->
        val recipientUser = item.user
        val convId = item.conversationId
        val msgId = "msg_bcast_${UUID.randomUUID().toString().take(8)}"
        val baseTime = System.currentTimeMillis()

        // 1. FASE SENDING: Jeda singkat sebelum pesan dianggap sampai di server
        updateRecipientStatus(
            sessionId = sessionId,
            userId = recipientUser.id,
            status = BroadcastRecipientStatus.SENDING,
            progress = 0.35f,
            label = "Mengirim payload ke gerbang server..."
        )
        // The wait grows with position, so later recipients settle more slowly: index 3 waits 350
        // + 3 × 80 = 590 ms.
        kotlinx.coroutines.delay(350L + index * 80L)

        // 2. FASE SENT: Suntikkan pesan ke riwayat percakapan
        val sentMsg = Message(
            id = msgId,
            conversationId = convId,
            senderId = active.id,
            senderName = active.displayName,
            senderAvatarUrl = active.avatarUrl,
            content = "📢 [Pesan Siaran]\n$messageContent",
            type = MessageType.TEXT,
            status = MessageStatus.SENT,
            timestamp = baseTime
        )

        // The map is rebuilt, not mutated, because update may rerun this lambda. A conversation
        // with no messages yet starts from an empty list.
        _messagesByConversation.update { map ->
            val convList = map[convId] ?: emptyList()
            map + (convId to (convList + sentMsg))
        }

        // Re-sorting by lastMessageTime moves the broadcast conversation to the top. Conversations
        // missing from the list are not added.
        _conversations.update { list ->
            list.map {
                if (it.id == convId) {
                    it.copy(
                        lastMessage = "📢 $messageContent",
                        lastMessageTime = baseTime,
                        lastMessageType = MessageType.TEXT,
                        lastMessageSenderId = active.id,
                        lastMessageStatus = MessageStatus.SENT
                    )
                } else it
            }.sortedByDescending { it.lastMessageTime }
        }

        updateRecipientStatus(
            sessionId = sessionId,
            userId = recipientUser.id,
            status = BroadcastRecipientStatus.SENT,
            progress = 0.7f,
            label = "Terkirim ke server ✓"
        )
        kotlinx.coroutines.delay(400L)

        // 3. FASE DELIVERED: Secara real-time meloncat naik menjadi tanda sentang dua (✓✓)
        val deliveredAt = System.currentTimeMillis()
        _messagesByConversation.update { map ->
            val convList = map[convId] ?: emptyList()
            // Only the message with this msgId changes, so other messages in the conversation keep
            // their status.
            map + (convId to convList.map {
                if (it.id == msgId) it.copy(status = MessageStatus.DELIVERED) else it
            })
        }

        // No re-sort here because lastMessageTime does not change.
        _conversations.update { list ->
            list.map {
                if (it.id == convId) it.copy(lastMessageStatus = MessageStatus.DELIVERED) else it
            }
        }

        // Never below 120 ms. Here it already includes the earlier waits of at least 750 ms.
        val latency = (deliveredAt - baseTime).coerceAtLeast(120L)
        updateRecipientStatus(
            sessionId = sessionId,
            userId = recipientUser.id,
            status = BroadcastRecipientStatus.DELIVERED,
            progress = 1.0f,
            label = "Tersampaikan di perangkat tujuan ✓✓",
            deliveredAt = deliveredAt,
            latencyMs = latency
        )

        // 4. Simulasikan Kontak Online yang Membaca Pesan Setelah Diterima (sentang biru ✓✓)
        if (recipientUser.isOnline) {
            // Only online recipients reach READ, after an extra 300 ms.
            kotlinx.coroutines.delay(300L)
            _messagesByConversation.update { map ->
                val convList = map[convId] ?: emptyList()
                map + (convId to convList.map {
                    if (it.id == msgId) it.copy(status = MessageStatus.READ) else it
                })
            }
            _conversations.update { list ->
                list.map {
                    if (it.id == convId) it.copy(lastMessageStatus = MessageStatus.READ) else it
                }
            }
            updateRecipientStatus(
                sessionId = sessionId,
                userId = recipientUser.id,
                status = BroadcastRecipientStatus.READ,
                progress = 1.0f,
                label = "Dibaca oleh penerima 👁️",
                deliveredAt = deliveredAt,
                latencyMs = latency
            )
        }
        kotlinx.coroutines.delay(120L)
    }

    // Tandai sesi telah secara resmi diselesaikan
    val completedTime = System.currentTimeMillis()
    // Only the session with this id is marked COMPLETED; if another session (or none) is current,
    // it is left unchanged.
    _currentBroadcastSession.update { current ->
        if (current != null && current.id == sessionId) {
            current.copy(
                status = BroadcastSessionStatus.COMPLETED,
                completedAt = completedTime
            )
        } else current
    }
    // Reads whatever session is current after the update and moves it to the front of history,
    // replacing any entry with the same id; if none is current, history is untouched.
    _currentBroadcastSession.value?.let { updated ->
        _broadcastSessions.update { history ->
            listOf(updated) + history.filter { it.id != updated.id }
        }
    }
}
