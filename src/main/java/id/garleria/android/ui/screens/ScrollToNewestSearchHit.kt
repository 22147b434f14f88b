/*
 * A suspending step that receives a coroutine scope but does not use it. It scrolls the list to a
 * precomputed item index, highlights the newest search hit, and clears that highlight after 1.5
 * seconds.
 */
package id.garleria.android.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import id.garleria.android.data.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ScrollToNewestSearchHit(
    private val listState: LazyListState,
    private val itemIdx: Int,
    private val msg: Message,
    private val highlightedMessageId: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
            // itemIdx must already be a lazy list position, not a position among the search
            // results.
            listState.animateScrollToItem(itemIdx)
            highlightedMessageId.value = msg.id
            delay(1_500L)
            // Clear the highlight only if no other message was highlighted in the meantime.
            if (highlightedMessageId.value == msg.id) highlightedMessageId.value = null
    }
}
