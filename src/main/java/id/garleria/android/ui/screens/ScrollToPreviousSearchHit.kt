package id.garleria.android.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Moves back to the previous search hit. It suspends while the list scrolls to itemIdx, marks the
 * target message as highlighted, and waits 1.5 seconds before it unmarks it. The scope argument is
 * not used.
 */
internal class ScrollToPreviousSearchHit(
    private val listState: LazyListState,
    private val itemIdx: Int,
    private val targetMsg: Message,
    private val highlightedMessageId: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
                listState.animateScrollToItem(itemIdx)
                highlightedMessageId.value = targetMsg.id
                // The delay suspends only the coroutine running this step; other state can change
                // while it waits.
                delay(1_500L)
                // Clear the highlight only if no other message was highlighted in the meantime.
                if (highlightedMessageId.value == targetMsg.id) highlightedMessageId.value = null
    }
}
