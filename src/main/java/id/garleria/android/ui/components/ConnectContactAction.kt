/*
 * When invoked, gets or creates a conversation with the given user, shows a toast with their
 * display name, and passes the conversation id to onContactAdded.
 */
package id.garleria.android.ui.components

import android.content.Context
import id.garleria.android.data.model.User
import id.garleria.android.data.repository.ChatRepository

class ConnectContactAction(
    private val user: User,
    private val context: Context,
    private val onContactAdded: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val convId = ChatRepository.getOrCreateConversationWithUser(user)
        android.widget.Toast.makeText(context, "Terhubung dengan ${user.displayName}!", android.widget.Toast.LENGTH_SHORT).show()
        onContactAdded(convId)
    }
}
