/*
 * A no-argument callback that asks the chat view model to make its bound message the reply target.
 */
package id.garleria.android.ui.screens

import id.garleria.android.data.model.Message
import id.garleria.android.ui.viewmodel.ChatViewModel

internal class ReplyToMessageAction(
    private val viewModel: ChatViewModel,
    private val message: Message
) : Function0<Unit> {
    override fun invoke() {
                viewModel.setReplyingTo(message)
    }
}
