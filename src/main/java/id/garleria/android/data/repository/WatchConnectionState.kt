/*
 * Collects backend connection states, flushing the outbox whenever one is Connected.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager

internal suspend fun ChatRepository.watchConnectionState() {
    ErlangBackendManager.connectionState.collect(ConnectionStateCollector)
}
