/*
 * A callback that takes a message id, finds that message in the reversed list, and launches a
 * coroutine that scrolls there. It then highlights the message and clears the highlight after 1.8
 * seconds.
 */
package id.garleria.android.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class JumpToMessageHandler(
    private val reversedMessages: List<Message>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val highlightedMessageId: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(targetId: String) {
                // The position in reversedMessages is used directly as the lazy list item index,
                // so the list must show messages in this same order.
                val targetIndex = reversedMessages.indexOfFirst { it.id == targetId }
                // An id that is not found gives -1, and then nothing happens.
                if (targetIndex >= 0) {
                    coroutineScope.launch {
                        listState.animateScrollToItem(targetIndex)
                        highlightedMessageId.value = targetId
                        delay(1_800L)
                        // Clear the highlight only if no other message was highlighted in the meantime.
                        if (highlightedMessageId.value == targetId) highlightedMessageId.value = null
                    }
                }
    }
}
