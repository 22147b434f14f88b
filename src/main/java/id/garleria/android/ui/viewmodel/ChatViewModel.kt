/*
 * Backs one conversation screen. Input, reply, edit, sending, error and search values live in
 * private mutable flows, and uiState merges them with the repository's conversations, messages and
 * current user into one ConversationUiState. Action methods update those flows and call the
 * repository; the two send methods run in viewModelScope, set isSending around the call and store
 * failures in errorMessage. Typing status is pushed to the repository with a delayed reset job.
 * Building the instance marks the conversation read, and clearing it sends a final not-typing
 * status.
 */
package id.garleria.android.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import id.garleria.android.data.model.MediaMetadata
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.util.MediaCompressionUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The repository defaults to the shared ChatRepository object; provideFactory passes the same
 * default unless a caller supplies another.
 */
class ChatViewModel(
    val conversationId: String,
    private val repository: ChatRepository = ChatRepository
) : ViewModel() {

    // Input Area states
    private val _inputText = MutableStateFlow("")
    val inputText: StateFlow<String> = _inputText.asStateFlow()

    private val _replyingTo = MutableStateFlow<Message?>(null)
    val replyingTo: StateFlow<Message?> = _replyingTo.asStateFlow()

    private val _editingMessage = MutableStateFlow<Message?>(null)
    val editingMessage: StateFlow<Message?> = _editingMessage.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Advanced Search states
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isSearchActive = MutableStateFlow(false)
    val isSearchActive: StateFlow<Boolean> = _isSearchActive.asStateFlow()

    /**
     * Holds the pending "stop typing" reset. At most one is pending because onUserTyping cancels
     * the old job before launching a new one.
     */
    private var typingJob: kotlinx.coroutines.Job? = null

    /**
     * Each true call sends typing=true again and restarts the 3500 ms timer, so steady keystrokes
     * keep the status on. With keystrokes at 0 ms and 2000 ms, false is sent at 5500 ms. A false
     * call sends false at once, and the cancel above drops any pending reset.
     */
    fun onUserTyping(isTyping: Boolean) {
        typingJob?.cancel()
        if (isTyping) {
            repository.sendTypingStatus(conversationId, true)
            typingJob = viewModelScope.launch {
                delay(3500) // show typing for 3.5 seconds or longer if still typing
                repository.sendTypingStatus(conversationId, false)
            }
        } else {
            repository.sendTypingStatus(conversationId, false)
        }
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * Leaving search also empties the query, so uiState stops filtering and a reopened search
     * starts blank.
     */
    fun setSearchActive(active: Boolean) {
        _isSearchActive.value = active
        if (!active) {
            _searchQuery.value = ""
        }
    }

    fun markConversationAsOpened() {
        repository.markConversationAsRead(conversationId)
    }

    fun markMessageAsSeen(messageId: String) {
        repository.markMessageAsRead(conversationId, messageId)
    }

    /**
     * Groups the five input values so the outer uiState combine needs only five sources. The typed
     * combine overloads take at most five flows.
     */
    private data class InputState(
        val input: String = "",
        val replying: Message? = null,
        val editing: Message? = null,
        val isSending: Boolean = false,
        val error: String? = null
    )

    private val inputStateFlow = combine(
        _inputText,
        _replyingTo,
        _editingMessage,
        _isSending,
        _errorMessage
    ) { input, replying, editing, sending, error ->
        InputState(input, replying, editing, sending, error)
    }

    /**
     * Emits a Pair, which the uiState lambda destructures as (query, active).
     */
    private val searchStateFlow = combine(
        _searchQuery,
        _isSearchActive
    ) { query, active -> query to active }

    /**
     * Recomputed whenever a repository flow or any local state flow changes. WhileSubscribed(5000)
     * keeps the upstream running for 5 s after the last collector leaves. The initial value reads
     * the repository's current values so the first frame already shows the conversation and
     * messages; the other fields take ConversationUiState's defaults.
     */
    val uiState: StateFlow<ConversationUiState> = combine(
        repository.conversations,
        repository.messagesByConversation,
        repository.currentUser,
        inputStateFlow,
        searchStateFlow
    ) { conversations, messagesMap, currentUser, inputState, (query, active) ->
        val conversation = conversations.find { it.id == conversationId }
        // An id absent from the map yields an empty list rather than null.
        val messages = messagesMap[conversationId].orEmpty()
        
        // Filtering applies only when search is active and the query is not blank; otherwise
        // filteredMessages equals messages. The query is trimmed and matched case-insensitively
        // against content, sender name or mediaMeta. For example, " foto " matches content "Foto
        // liburan". The unfiltered list is still passed as messages.
        val filteredMessages = if (active && query.isNotBlank()) {
            messages.filter { msg ->
                msg.content.contains(query.trim(), ignoreCase = true) ||
                msg.senderName.contains(query.trim(), ignoreCase = true) ||
                msg.mediaMeta?.contains(query.trim(), ignoreCase = true) == true
            }
        } else {
            messages
        }

        ConversationUiState(
            conversationId = conversationId,
            conversation = conversation,
            messages = messages,
            currentUser = currentUser,
            inputText = inputState.input,
            isSending = inputState.isSending,
            replyingTo = inputState.replying,
            editingMessage = inputState.editing,
            errorMessage = inputState.error,
            searchQuery = query,
            isSearchActive = active,
            filteredMessages = filteredMessages
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = ConversationUiState(
            conversationId = conversationId,
            conversation = repository.conversations.value.find { it.id == conversationId },
            messages = repository.messagesByConversation.value[conversationId].orEmpty(),
            currentUser = repository.currentUser.value
        )
    )

    /**
     * Runs once per ViewModel instance, so a screen kept across configuration changes marks the
     * conversation read only once.
     */
    init {
        markConversationAsOpened()
    }

    /**
     * Any edit of the text clears a shown send error. Typing status follows emptiness: non-empty
     * text starts or extends typing, empty text stops it.
     */
    fun onInputTextChanged(newText: String) {
        _inputText.value = newText
        if (_errorMessage.value != null) {
            _errorMessage.value = null
        }
        onUserTyping(newText.isNotEmpty())
    }

    /**
     * A non-null overrideText replaces the input entirely. An override of "  " trims to blank and
     * returns; it does not fall back to the input field. In edit mode the text goes to saveEdit
     * synchronously, without launching a coroutine or touching isSending.
     */
    fun sendTextMessage(overrideText: String? = null) {
        onUserTyping(false) // Reset typing immediately on message send
        val textToSend = overrideText?.trim() ?: _inputText.value.trim()
        if (textToSend.isBlank()) return

        val editing = _editingMessage.value
        if (editing != null) {
            saveEdit(editing.id, textToSend)
            return
        }

        viewModelScope.launch {
            _isSending.value = true
            try {
                // If we are quoting a previous message, pass context
                val reply = _replyingTo.value
                repository.sendMessage(
                    conversationId = conversationId,
                    content = textToSend,
                    type = MessageType.TEXT,
                    replyToMessageId = reply?.id,
                    replyToContent = reply?.content,
                    replyToSenderName = reply?.senderName
                )
                // Input and reply are cleared only after the repository call returns. On failure
                // they stay, so the user can retry with the same text and quote.
                _inputText.value = ""
                _replyingTo.value = null
            } catch (e: Exception) {
                // A failed send keeps isSending's reset in finally, so the send control is
                // re-enabled on both paths.
                _errorMessage.value = e.message ?: "Gagal mengirim pesan"
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * Unlike sendTextMessage, blank content is accepted when mediaUrl is set, and edit mode is not
     * checked. Media processing runs only when both context and mediaUrl are non-null.
     */
    fun sendMessage(
        content: String,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        mediaMeta: String? = null,
        mediaMetadata: MediaMetadata? = null,
        context: Context? = null
    ) {
        onUserTyping(false) // Reset typing immediately on message send
        val textToSend = content.trim()
        if (textToSend.isBlank() && mediaUrl == null) return

        viewModelScope.launch {
            _isSending.value = true
            try {
                var finalUrl = mediaUrl
                var finalMetaText = mediaMeta
                var finalMetadata = mediaMetadata

                // 1. Compress Image if requested and context is provided
                if (context != null && mediaUrl != null) {
                    val sourceUri = Uri.parse(mediaUrl)
                    val settings = repository.storagePolicy.value

                    // Images are compressed only when the storage policy enables
                    // autoCompressMedia. If the result is not compressed, the size text falls back
                    // to the caller's mediaMeta.
                    if (type == MessageType.IMAGE && settings.autoCompressMedia) {
                        val result = MediaCompressionUtils.compressImage(context, sourceUri, settings)
                        finalUrl = result.processedUri.toString()
                        finalMetadata = result.mediaMetadata
                        
                        if (result.isCompressed) {
                            finalMetaText = result.getFormattedSavedSummary()
                        } else {
                            finalMetaText = result.mediaMetadata.fileSizeFormatted ?: mediaMeta
                        }
                    } 
                    
                    // Videos go through processAndCompressVideo whatever autoCompressMedia says.
                    // On the uncompressed path the caller's mediaMeta wins over the computed size
                    // text, the reverse of the image branch.
                    if (type == MessageType.VIDEO) {
                        // 2. Build file metadata and compress Video if requested and context is provided
                        val videoResult = MediaCompressionUtils.processAndCompressVideo(context, sourceUri, settings)
                        finalUrl = videoResult.processedUri.toString()
                        finalMetadata = videoResult.mediaMetadata
                        
                        if (videoResult.isCompressed) {
                            // A missing duration falls back to the literal shown, joined to the
                            // saved-size summary with " • ".
                            val dur = videoResult.mediaMetadata.durationFormatted ?: "0:15"
                            finalMetaText = "$dur • ${videoResult.getFormattedSavedSummary()}"
                        } else {
                            finalMetaText = mediaMeta ?: videoResult.mediaMetadata.fileSizeFormatted
                        }
                    }
                }

                // If we are responding to a message, add reply metadata
                val reply = _replyingTo.value
                repository.sendMessage(
                    conversationId = conversationId,
                    content = textToSend,
                    type = type,
                    mediaUrl = finalUrl,
                    mediaMeta = finalMetaText,
                    replyToMessageId = reply?.id,
                    replyToContent = reply?.content,
                    replyToSenderName = reply?.senderName,
                    mediaMetadata = finalMetadata
                )
                // Also leaves edit mode, which sendTextMessage does not do on its send path.
                _inputText.value = ""
                _replyingTo.value = null
                _editingMessage.value = null
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Gagal mengirim pesan"
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * Setting a reply cancels any edit. Passing null clears only the reply and leaves the edit
     * untouched.
     */
    fun setReplyingTo(message: Message?) {
        _replyingTo.value = message
        if (message != null) {
            _editingMessage.value = null
        }
    }

    fun cancelReply() {
        _replyingTo.value = null
    }

    /**
     * Entering edit mode drops any reply and preloads the message text into the input. Leaving it
     * with null wipes the input, including any text typed meanwhile.
     */
    fun setEditingMessage(message: Message?) {
        _editingMessage.value = message
        if (message != null) {
            _replyingTo.value = null
            _inputText.value = message.content
        } else {
            _inputText.value = ""
        }
    }

    fun cancelEdit() {
        _editingMessage.value = null
        _inputText.value = ""
    }

    /**
     * Blank content skips the repository call but still exits edit mode. The call is synchronous,
     * so a repository exception reaches the caller instead of errorMessage.
     */
    fun saveEdit(messageId: String, newContent: String) {
        val trimmed = newContent.trim()
        if (trimmed.isNotBlank()) {
            repository.editMessage(conversationId, messageId, trimmed)
        }
        _editingMessage.value = null
        _inputText.value = ""
    }

    /**
     * Once the message is deleted, any edit or reply pointing at it is dropped so the input area
     * does not keep referring to it.
     */
    fun deleteMessage(messageId: String, forEveryone: Boolean) {
        repository.deleteMessage(conversationId, messageId, forEveryone)
        if (_editingMessage.value?.id == messageId) {
            cancelEdit()
        }
        if (_replyingTo.value?.id == messageId) {
            cancelReply()
        }
    }

    fun toggleReaction(messageId: String, emoji: String) {
        repository.toggleReaction(conversationId, messageId, emoji)
    }

    fun toggleStarMessage(messageId: String) {
        repository.toggleStarMessage(conversationId, messageId)
    }

    fun clearInput() {
        _inputText.value = ""
        _replyingTo.value = null
        _editingMessage.value = null
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * viewModelScope is cancelled on clear, so a pending reset in typingJob never runs; this
     * explicit call sends the final false instead.
     */
    override fun onCleared() {
        super.onCleared()
        repository.sendTypingStatus(conversationId, false)
    }

    companion object {
        fun provideFactory(
            conversationId: String,
            repository: ChatRepository = ChatRepository
        ): androidx.lifecycle.ViewModelProvider.Factory = object : androidx.lifecycle.ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // isAssignableFrom also accepts requests for a supertype such as ViewModel itself.
                // Any other class gets an IllegalArgumentException naming it.
                if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
                    return ChatViewModel(conversationId, repository) as T
                }
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        }
    }
}
