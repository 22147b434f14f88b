/*
 * Raises the page counter for moments by one after a 400 ms pause, keeping the loading-more flag
 * set while it waits.
 */
package id.garleria.android.data.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun loadNextMomentsPageBlock() {
    ChatRepository._isMomentsLoadingMore.value = true
    delay(400)
    ChatRepository._momentsPage.update { it + 1 }
    ChatRepository._isMomentsLoadingMore.value = false
}
