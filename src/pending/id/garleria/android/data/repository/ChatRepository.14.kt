package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.HubPartner
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.PartnerCatalogItem
import id.garleria.android.data.model.TransactionType
import id.garleria.android.data.model.User
import id.garleria.android.data.model.WalletState
import id.garleria.android.data.model.WalletTransaction
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatRepository {
    /**
     * This state lives in the companion, so every ChatRepository instance reads and writes the
     * same flows.
     */
    companion object {
        internal val _currentUser = MutableStateFlow(defaultUsers[0])
        internal val _availableUsers = MutableStateFlow<List<User>>(emptyList())
        internal val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
        internal val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
        private val _callRecords = MutableStateFlow<List<CallRecord>>(emptyList())
        private val _walletState = MutableStateFlow(WalletState(1.75E6, "0812-0000-0000", true))
        private val _walletTransactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    }

    fun markConversationAsRead(conversationId: String) {
        val user = _currentUser.value
        _conversations.update { convs ->
            convs.map { if (it.id == conversationId) it.copy(unreadCount = 0) else it }
        }
        _messagesByConversation.update { messagesMap ->
            val currentList = messagesMap[conversationId] ?: emptyList()
            val updatedList = currentList.map { msg ->
                if (msg.senderId != user.id) {
                    val updatedReadBy = if (msg.readBy.contains(user.id)) msg.readBy else msg.readBy + user.id
                    msg.copy(status = MessageStatus.READ, readBy = updatedReadBy)
                } else {
                    msg
                }
            }
            messagesMap + (conversationId to updatedList)
        }
        // Local state is updated before the receipt is sent, and a failed send is ignored. "all"
        // covers the whole conversation.
        try {
            ErlangBackendManager.sendReadReceipt(conversationId, "all")
        } catch (_: Exception) {}
    }

    fun markMessageAsRead(conversationId: String, messageId: String) {
        val user = _currentUser.value
        _messagesByConversation.update { messagesMap ->
            val currentList = messagesMap[conversationId] ?: emptyList()
            val updatedList = currentList.map { msg ->
                if (msg.id == messageId) {
                    val updatedReadBy = if (msg.readBy.contains(user.id)) msg.readBy else msg.readBy + user.id
                    msg.copy(status = MessageStatus.READ, readBy = updatedReadBy)
                } else {
                    msg
                }
            }
            messagesMap + (conversationId to updatedList)
        }
        try {
            ErlangBackendManager.sendReadReceipt(conversationId, messageId)
        } catch (_: Exception) {}
    }

    fun markConversationAsUnread(conversationId: String) {
        _conversations.update { convs ->
            convs.map { 
                // An existing unread count is kept. Otherwise it is raised to 1 so the
                // conversation shows as unread.
                if (it.id == conversationId) it.copy(unreadCount = if (it.unreadCount > 0) it.unreadCount else 1)
                else it
            }
        }
    }

    fun toggleLockConversation(conversationId: String) {
        _conversations.update { convs ->
            convs.map { 
                if (it.id == conversationId) it.copy(isLocked = !it.isLocked)
                else it
            }
        }
    }

    fun setCustomWallpaperForConversation(conversationId: String, wallpaperUri: String?) {
        _conversations.update { convs ->
            convs.map { 
                if (it.id == conversationId) it.copy(wallpaperUri = wallpaperUri)
                else it
            }
        }
    }

    fun pinMessageInConversation(conversationId: String, messageId: String?) {
        _conversations.update { convs ->
            convs.map { conv ->
                if (conv.id == conversationId) {
                    // Passing the already pinned id unpins it, acting as a toggle. Passing null
                    // always clears the pin.
                    val newPinnedId = if (conv.pinnedMessageId == messageId) null else messageId
                    conv.copy(pinnedMessageId = newPinnedId)
                } else conv
            }
        }
        _messagesByConversation.update { messagesMap ->
            val currentList = messagesMap[conversationId] ?: return@update messagesMap
            // Only one message stays pinned: every other message is unpinned
            val updatedList = currentList.map { msg ->
                msg.copy(isPinned = msg.id == messageId && !msg.isPinned)
            }
            messagesMap + (conversationId to updatedList)
        }
    }

    fun clearAllCallRecords() {
        _callRecords.value = emptyList()
    }

    fun addRewardPoints(points: Int) {
        _walletState.update { it.copy(pointsReward = it.pointsReward + points) }
    }

    fun claimRedPacket(amount: Double = 25000.0): Double {
        _walletState.update { it.copy(balance = it.balance + amount) }
        // The id uses the first 6 characters of a random UUID.
        val txId = "tx_${UUID.randomUUID().toString().take(6)}"
        val newTx = WalletTransaction(
            id = txId,
            type = TransactionType.RED_PACKET,
            title = "Klaim THR Amplop Merah \uD83E\uDDE7",
            desc = "Berhasil masuk ke saldo GARLERIA Pay",
            amount = amount,
            isIncoming = false,
            timestamp = System.currentTimeMillis()
        )
        // Transactions are kept newest first.
        _walletTransactions.update { listOf(newTx) + it }
        return amount
    }

    /**
     * Both participants map to the same id whatever the argument order: the part before "@" is
     * lowercased, trimmed and sorted, so ("Bob@x", "alice") and ("alice", "bob") both give
     * "conv_p2p_alice_bob".
     */
    fun generate1On1ConversationId(user1Id: String, user2Id: String): String {
        val cleanId1 = user1Id.substringBefore("@").lowercase().trim()
        val cleanId2 = user2Id.substringBefore("@").lowercase().trim()
        val sortedIds = listOf(cleanId1, cleanId2).sorted()
        return "conv_p2p_${sortedIds[0]}_${sortedIds[1]}"
    }

    fun getOrCreateConversationWithUser(user: User): String {
        val currentUser = _currentUser.value
        val conversationId = generate1On1ConversationId(currentUser.id, user.id)

        // Any private conversation already listing the user counts as a match, even if its id was
        // built differently, so no second chat with the same person is created.
        val existingConv = _conversations.value.find { conv ->
            conv.id == conversationId ||
                    (conv.type == ConversationType.PRIVATE && conv.memberIds.contains(user.id))
        }

        if (existingConv != null) {
            return existingConv.id
        }

        val newConversation = Conversation(
            id = conversationId,
            type = ConversationType.PRIVATE,
            name = user.displayName,
            avatarUrl = user.avatarUrl,
            lastMessage = "Mulai percakapan baru di GARLERIA",
            lastMessageTime = System.currentTimeMillis(),
            lastMessageType = MessageType.TEXT,
            lastMessageStatus = MessageStatus.SENT,
            lastMessageSenderId = currentUser.id,
            unreadCount = 0,
            memberIds = listOf(currentUser.id, user.id)
        )

        _conversations.update { current ->
            (listOf(newConversation) + current).sortedByDescending { it.lastMessageTime }
        }
        return conversationId
    }

    fun openChatWithPartner(partner: HubPartner, catalogItem: PartnerCatalogItem? = null): String {
        // A partner matches an existing user by id, or by username compared case-insensitively
        // with any leading "@" removed.
        val existingUser = _availableUsers.value.find { it.id == partner.userId || it.username.equals(partner.garleriaUsername.removePrefix("@"), ignoreCase = true) }
        val user: User = if (existingUser != null) {
            existingUser
        } else {
            val cleanUsername = partner.garleriaUsername.removePrefix("@")
            val newUser = User(
                id = partner.userId,
                username = cleanUsername,
                displayName = partner.name,
                avatarUrl = partner.avatarUrl,
                description = partner.description,
                phone = partner.phone,
                isOnline = true,
                isVerified = true
            )
            _availableUsers.update { list -> list + newUser }
            newUser
        }

        val convId = getOrCreateConversationWithUser(user)

        if (catalogItem != null) {
            // The German locale groups thousands with dots and the pattern drops decimals, so a
            // price of 150000.0 prints as "Rp 150.000".
            val inquiryText = String.format(Locale.GERMAN, "Halo %s, saya tertarik dengan '%s' (Rp %,.0f) dari katalog Layanan Hub GARLERIA. Apakah produk ini tersedia?", partner.name, catalogItem.name, catalogItem.price)
            sendMessage(convId, inquiryText)
        }

        return convId
    }
}
