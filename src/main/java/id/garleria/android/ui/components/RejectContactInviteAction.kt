/*
 * When invoked, hands the request to the repository to reject it; nothing is shown or returned.
 */
package id.garleria.android.ui.components

import id.garleria.android.data.model.ContactRequest
import id.garleria.android.data.repository.ChatRepository

class RejectContactInviteAction(
    private val request: ContactRequest
) : () -> Unit {
    override fun invoke() {
        ChatRepository.rejectContactInvite(request)
    }
}
