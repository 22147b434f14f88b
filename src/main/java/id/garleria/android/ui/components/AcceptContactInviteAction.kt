/*
 * When invoked, accepts the contact request through the repository, shows a short toast naming the
 * sender, then gets or creates a conversation with the sender and hands its id to onContactAdded.
 */
package id.garleria.android.ui.components

import android.content.Context
import id.garleria.android.data.model.ContactRequest
import id.garleria.android.data.model.User
import id.garleria.android.data.repository.ChatRepository

class AcceptContactInviteAction(
    private val request: ContactRequest,
    private val context: Context,
    private val onContactAdded: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        ChatRepository.acceptContactInvite(request)
        android.widget.Toast.makeText(context, "Undangan dari ${request.senderName} diterima!", android.widget.Toast.LENGTH_SHORT).show()
        // Open the chat with them
        val senderUser = User(request.senderId, request.senderId, request.senderName, request.senderAvatar)
        // senderId fills both of the first two User arguments.
        val convId = ChatRepository.getOrCreateConversationWithUser(senderUser)
        onContactAdded(convId)
    }
}
