/*
 * A no-argument callback that stores its bound message in shared state as the message selected for
 * an action.
 */
package id.garleria.android.ui.screens

import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.Message

internal class SetSelectedMessageAction(
    private val message: Message,
    private val selectedMessageForAction: MutableState<Message?>
) : Function0<Unit> {
    override fun invoke() {
                selectedMessageForAction.value = message
    }
}
