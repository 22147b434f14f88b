package id.garleria.android.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Moves to the next search hit. It scrolls to the given list index, highlights the target message,
 * and, after waiting 1.5 seconds in the caller's coroutine, removes the highlight.
 */
internal class ScrollToNextSearchHit(
    private val listState: LazyListState,
    private val itemIdx: Int,
    private val targetMsg: Message,
    private val highlightedMessageId: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
            // The highlight is set only after the scroll animation finishes, because
            // animateScrollToItem suspends until it is done.
            listState.animateScrollToItem(itemIdx)
            highlightedMessageId.value = targetMsg.id
            delay(1_500L)
            // Clear the highlight only if no other message was highlighted in the meantime.
            if (highlightedMessageId.value == targetMsg.id) highlightedMessageId.value = null
    }
}
