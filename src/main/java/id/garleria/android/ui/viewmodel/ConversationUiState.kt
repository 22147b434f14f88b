package id.garleria.android.ui.viewmodel

import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.User

/**
 * State tunggal UI percakapan (Single Source of Truth).
 * Menggabungkan data percakapan, daftar pesan, status typing, input text,
 * serta overlay-state (reply, edit, search).
 */
data class ConversationUiState(
    val conversationId: String = "",
    val conversation: Conversation? = null,
    val messages: List<Message> = emptyList(),
    val currentUser: User = User("user_me", "me", "Anda", ""),
    val inputText: String = "",
    val isSending: Boolean = false,
    val replyingTo: Message? = null,
    val editingMessage: Message? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val searchQuery: String = "",
    val isSearchActive: Boolean = false,
    val filteredMessages: List<Message> = emptyList()
) {
    /**
     * Read from conversation on each access, so it cannot drift from it; while conversation is
     * null this is false.
     */
    val isPeerTyping: Boolean get() = conversation?.isTyping == true
    /**
     * Null both while no conversation is loaded and when the conversation names no typing user.
     */
    val typingUserName: String? get() = conversation?.typingUserName
}
