package id.garleria.android.ui.screens

import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.User
import id.garleria.android.data.repository.ChatRepository

/**
 * Hides the new-call dialog first, then calls the contact (voice) as the chat header's button does.
 */
internal class StartVoiceCallAction(
    private val contact: User,
    private val showNewCallDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNewCallDialog.value = false
        ChatRepository.initiateWebRTCCall(contact.id, contact.displayName, contact.avatarUrl, CallType.VOICE)
    }
}
