package id.garleria.android.ui.screens

import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.User
import id.garleria.android.data.repository.ChatRepository

/**
 * Hides the new-call dialog first, then starts a video call with the contact's name and avatar.
 */
internal class StartVideoCallAction(
    private val contact: User,
    private val showNewCallDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNewCallDialog.value = false
        ChatRepository.startCall(contact.displayName, contact.avatarUrl, CallType.VIDEO)
    }
}
