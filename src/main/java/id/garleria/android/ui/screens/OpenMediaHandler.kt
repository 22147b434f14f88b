/*
 * A callback that stores the given message in shared state as the message whose media is being
 * viewed.
 */
package id.garleria.android.ui.screens

import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.Message

internal class OpenMediaHandler(
    private val viewingMediaMessage: MutableState<Message?>
) : Function1<Message, Unit> {
    override fun invoke(msg: Message) {
                viewingMediaMessage.value = msg
    }
}
