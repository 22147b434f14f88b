package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Observe Erlang connection state changes; when connected, flush pending outbox queue.
 */
internal object ConnectionStateCollector : FlowCollector<ErlangConnectionState> {
    override suspend fun emit(value: ErlangConnectionState) {
        // Other states are ignored, so the outbox is flushed on every Connected emission,
        // including reconnects.
        if (value is ErlangConnectionState.Connected) {
            ChatRepository.flushOutboxQueue()
        }
    }
}
