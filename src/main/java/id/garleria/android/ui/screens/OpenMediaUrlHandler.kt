/*
 * A callback that takes a URL but does not use it; it stores the bound message as the one whose
 * media is being viewed.
 */
package id.garleria.android.ui.screens

import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.Message

internal class OpenMediaUrlHandler(
    private val message: Message,
    private val viewingMediaMessage: MutableState<Message?>
) : Function1<String, Unit> {
    override fun invoke(url: String) {
                viewingMediaMessage.value = message
    }
}
