/*
 * Hands each typing-state map from the backend to TypingEventsCollector, suspending while
 * collecting.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager

internal suspend fun collectTypingEvents() {
    ErlangBackendManager.typingEvents.collect(TypingEventsCollector)
}
