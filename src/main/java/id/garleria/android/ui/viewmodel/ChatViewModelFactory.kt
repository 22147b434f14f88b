package id.garleria.android.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import id.garleria.android.data.repository.ChatRepository
import kotlin.reflect.KClass

/**
 * Factory untuk inisialisasi [ChatViewModel] dengan Constructor Injection.
 *
 * Secara default memakai ChatRepository sebagai singleton (object) sehingga tidak perlu
 * di-inject melalui constructor secara manual.
 */
class ChatViewModelFactory(
    private val conversationId: String,
    // Repository dapat diganti melalui parameter ini, misalnya saat pengujian
    private val repository: ChatRepository = ChatRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also true when a supertype such as ViewModel itself is requested; the returned instance
        // is still a ChatViewModel.
        if (modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            return ChatViewModel(conversationId, repository) as T
        }
        // Any unrelated class fails immediately; this factory builds only ChatViewModel.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
