/*
 * A callback that takes an emoji and passes it, with the bound message's id, to the view model to
 * toggle that reaction.
 */
package id.garleria.android.ui.screens

import id.garleria.android.data.model.Message
import id.garleria.android.ui.viewmodel.ChatViewModel

internal class ToggleReactionHandler(
    private val viewModel: ChatViewModel,
    private val message: Message
) : Function1<String, Unit> {
    override fun invoke(emoji: String) {
                viewModel.toggleReaction(message.id, emoji)
    }
}
