package id.garleria.android.data.repository

import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.Reaction
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object ChatRepository {
    /**
     * Work launched here runs on the Default dispatcher and is never cancelled by this object.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    private val _currentUser = MutableStateFlow(defaultUsers[0]) // Default to the first sample user

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())

    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())

    // Offline outbox queue
    private val _outboxQueue = MutableStateFlow<List<Message>>(emptyList())

    // Network availability flag
    private val _isNetworkOnline = MutableStateFlow(true)

    // Moments Pagination State
    private val _momentsPage = MutableStateFlow(1)
    private val _isMomentsLoadingMore = MutableStateFlow(false)

    fun removeFromOutbox(messageId: String) {
        // Every message with this id is removed, and an absent id leaves the queue unchanged.
        _outboxQueue.update { currentQueue ->
            currentQueue.filter { it.id != messageId }
        }
    }

    fun flushOutboxQueue() {
        // The queue is read before launching, so messages enqueued after this call wait for a
        // later flush.
        val currentQueue = _outboxQueue.value
        if (currentQueue.isEmpty()) return

        scope.launch { flushOutboxQueueBlock(currentQueue) }
    }

    fun setNetworkOnline(online: Boolean) {
        // This is read before the write so the flush runs only on an offline-to-online change, not
        // on repeated online calls.
        val wasOffline = !_isNetworkOnline.value
        _isNetworkOnline.value = online
        if (online && wasOffline) {
            flushOutboxQueue()
        }
    }

    fun toggleNetworkOnline() {
        setNetworkOnline(!_isNetworkOnline.value)
    }

    // Load the next page of moments
    fun loadNextMomentsPage() {
        // A page load already in progress makes this call a no-op.
        if (_isMomentsLoadingMore.value) return

        scope.launch { loadNextMomentsPageBlock() }
    }

    fun resetMomentsPagination() {
        _momentsPage.value = 1
    }

    // Retry sending a failed message
    fun retrySendMessage(conversationId: String, messageId: String) {
        val messages = _messagesByConversation.value[conversationId] ?: return
        // msg is read before the status change below, so the outbox gets the message as it was
        // when the retry was asked for.
        val msg = messages.find { it.id == messageId } ?: return

        // Mark as sending again
        updateMessageStatus(conversationId, messageId, MessageStatus.SENDING)
        addToOutbox(msg) // Enqueue to outbox again

        // Play the send tone
        playMessageSendTone()

        // Resend in the background
        scope.launch { retrySendMessageBlock(conversationId, msg, messageId) }
    }

    fun setTypingStatus(
        conversationId: String,
        isTyping: Boolean,
        typingName: String?,
        action: String = "typing"
    ) {
        _conversations.update { list ->
            list.map {
                if (it.id == conversationId) {
                    it.copy(
                        isTyping = isTyping,
                        typingName = typingName,
                        action = action
                    )
                } else {
                    it
                }
            }
        }
        // The local typing flag is set first, and a backend failure is ignored, so the UI still
        // shows the state.
        try {
            id.garleria.android.data.erlang.ErlangBackendManager.sendTypingStatus(conversationId, isTyping, action)
        } catch (e: Exception) {
            // Ignore typing write failures
        }
    }

    fun setUserTypingInFirestore(conversationId: String, isTyping: Boolean, action: String = "typing") {
        try {
            id.garleria.android.data.erlang.ErlangBackendManager.sendTypingStatus(conversationId, isTyping, action)
        } catch (e: Exception){

        }
    }

    // --- Reactions engine ---
    fun toggleReaction(conversationId: String, messageId: String, emoji: String) {
        // The user is read once, so both the local change and the backend call use the same id.
        val activeUser = _currentUser.value
        var isAdding = true

        // update may re-run this lambda when another writer races it, so isAdding reflects the
        // last run. A user keeps at most one reaction per message: the same emoji again removes
        // it, and a different emoji replaces the old one.
        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            val updatedList = list.map { m ->
                if (m.id == messageId) {
                    val existingIndex = m.reactions.indexOfFirst {
                        it.userId == activeUser.id && it.emoji == emoji
                    }
                    val newReactions = if (existingIndex != -1) {
                        isAdding = false
                        // Cabut kembali reaksi jika sudah di-pull/nyala
                        m.reactions.filterNot {
                            it.userId == activeUser.id && it.emoji == emoji
                        }
                    } else {
                        // The user's earlier reaction is dropped first. For example, reacting with
                        // a second emoji leaves one entry from this user, not two.
                        isAdding = true
                        // Man-purge emosi silang lama sebelum membubuhi emosi terpilih yang baru
                        val purged = m.reactions.filter { it.userId != activeUser.id }
                        purged + Reaction(emoji = emoji, userId = activeUser.id, userName = activeUser.displayName)
                    }
                    m.copy(reactions = newReactions)
                } else {
                    m
                }
            }
            // This also inserts an empty list for a conversation with no messages yet.
            map + (conversationId to updatedList)
        }

        // Push update reaksi ke backend Erlang
        try {
            id.garleria.android.data.erlang.ErlangBackendManager.sendMessageReaction(conversationId, messageId, emoji, isAdding)
        } catch (e: Exception) { }
    }

    // --- Ketik Ulang Pesan ---
    fun editMessage(conversationId: String, messageId: String, newContent: String) {
        // Blank or whitespace-only edits are ignored, so an edit can never empty a message.
        val text = newContent.trim()
        if (text.isEmpty()) return

        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            val updatedList = list.map { m ->
                if (m.id == messageId) {
                    m.copy(content = text, isEdited = true)
                } else {
                    m
                }
            }
            map + (conversationId to updatedList)
        }

        // Sync the conversation preview if the edited message is the latest one
        val updatedList = _messagesByConversation.value[conversationId] ?: emptyList()
        val latest = updatedList.lastOrNull()
        // The preview changes only when the edited message is the last one, and its time becomes
        // the edit time.
        if (latest != null && latest.id == messageId) {
            _conversations.update { list ->
                list.map {
                    if (it.id == conversationId) {
                        it.copy(lastMessage = text, lastTimestamp = System.currentTimeMillis())
                    } else {
                        it
                    }
                }
            }
        }
    }

    // --- Delete Message (Locally or Revoked for Everyone) ---
    fun deleteMessage(conversationId: String, messageId: String, forEveryone: Boolean) {
        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            // A delete for everyone keeps a placeholder in place and clears the media links. A
            // delete for this device only removes the message from the list.
            val updatedList = if (forEveryone) {
                list.map { m ->
                    if (m.id == messageId) {
                        m.copy(
                            content = "Pesan ini telah dihapus",
                            mediaUrl = null,
                            thumbnailUrl = null,
                            deletedForEveryone = true,
                            isDeleted = true
                        )
                    } else {
                        m
                    }
                }
            } else {
                // Hapus di sisi perangkat lokal saja (deleted for me)
                list.filterNot { it.id == messageId }
            }
            map + (conversationId to updatedList)
        }

        // Update the conversation preview
        val updatedList = _messagesByConversation.value[conversationId] ?: emptyList()
        val latest = updatedList.lastOrNull()
        _conversations.update { list ->
            list.map {
                if (it.id == conversationId) {
                    // With no messages left, the preview text is cleared but lastTimestamp keeps
                    // its old value.
                    if (latest == null) {
                        it.copy(lastMessage = "", type = MessageType.TEXT)
                    } else {
                        // A deleted last message is summarised as plain text so no media preview
                        // is shown for it.
                        val summaryText = if (latest.deletedForEveryone) "Pesan ini telah dihapus" else latest.content
                        val summaryType = if (latest.deletedForEveryone) MessageType.TEXT else latest.type
                        it.copy(
                            lastMessage = summaryText,
                            lastTimestamp = latest.timestamp,
                            type = summaryType
                        )
                    }
                } else {
                    it
                }
            }
        }
    }

    // --- Pesan Sementara / Ephemeral Message ---
    fun setConversationEphemeralTimer(conversationId: String, durationSeconds: Long) {
        _conversations.update { list ->
            list.map {
                if (it.id == conversationId) {
                    it.copy(disappearingMessagesDuration = durationSeconds)
                } else {
                    it
                }
            }
        }

        // Post a system message announcing the new timer
        val text = if (durationSeconds > 0L) {
            // Values not listed here are shown as raw seconds, so 7200 becomes "7200 detik".
            val humanDuration = when (durationSeconds) {
                10L -> "10 detik (demo Mnesia in-memory GC)"
                86400L -> "24 jam"
                604800L -> "7 hari"
                3600L -> "1 jam"
                else -> "$durationSeconds detik"
            }
            "⏱️ Pesan Sementara diaktifkan. Pesan baru akan hancur otomatis setelah $humanDuration via Mnesia In-Memory TTL."
        } else {
            "⏱️ Pesan Sementara dinonaktifkan. Pesan baru tidak akan hancur otomatis."
        }

        // The id is "sys_ephem_" plus the first six characters of a random UUID.
        val sysMsg = Message(
            id = "sys_ephem_${UUID.randomUUID().toString().take(6)}",
            conversationId = conversationId,
            senderId = "system",
            senderName = "Sistem GARLERIA",
            content = text,
            type = MessageType.SYSTEM,
            status = MessageStatus.READ,
            timestamp = System.currentTimeMillis()
        )
        _messagesByConversation.update { map ->
            map + (conversationId to ((map[conversationId] ?: emptyList()) + sysMsg))
        }
    }

    // --- Pesan Bintang / Star Message Toggle ---
    fun toggleStarMessage(conversationId: String, messageId: String) {
        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            val updatedList = list.map { m ->
                if (m.id == messageId) {
                    m.copy(isStarred = !m.isStarred)
                } else {
                    m
                }
            }
            map + (conversationId to updatedList)
        }
    }

}
