package id.garleria.android.data.repository

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun startCall() {
    delay(1500)
    ChatRepository._activeCall.update { it?.copy(statusText = "Berdering...") }
    delay(2000)
    ChatRepository._activeCall.update { it?.copy(statusText = "Tersambung", isConnected = true) }
    var sec = 0
    // The loop stops once the call is cleared to null. Seconds are counted from connection.
    while (ChatRepository._activeCall.value != null) {
        delay(1000)
        sec++
        ChatRepository._activeCall.update { it?.copy(durationSeconds = sec) }
    }
}
