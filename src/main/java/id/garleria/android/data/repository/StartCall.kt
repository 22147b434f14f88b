package id.garleria.android.data.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

suspend fun startCall() {
    // An answered incoming call is connected at once; an outgoing one rings until the callee's
    // answer connects it (the CallAnswer branch in ObserveWebSocketCallEvents.kt)
    if (ChatRepository._activeCall.value?.isIncoming == true) {
        ChatRepository._activeCall.update { it?.copy(statusText = "Tersambung", isConnected = true) }
    } else {
        withTimeoutOrNull(1500) { ChatRepository._activeCall.first { it == null || it.isConnected } }
        ChatRepository._activeCall.update { if (it == null || it.isConnected) it else it.copy(statusText = "Berdering...") }
    }
    ChatRepository._activeCall.first { it == null || it.isConnected }
    var sec = 0
    // The loop stops once the call is cleared to null. Seconds are counted from connection.
    while (ChatRepository._activeCall.value != null) {
        delay(1000)
        sec++
        ChatRepository._activeCall.update { it?.copy(durationSeconds = sec) }
    }
}
