package id.garleria.android.data.erlang

import android.util.Log
import id.garleria.android.data.erlang.ErlangBackendManager._connectionState
import id.garleria.android.data.erlang.ErlangBackendManager.attemptSocketConnection
import id.garleria.android.data.erlang.ErlangBackendManager.reconnectAttempt
import id.garleria.android.data.erlang.ErlangBackendManager.scheduleReconnect
import kotlinx.coroutines.delay

/**
 * Schedule reconnect with exponential backoff.
 */
internal suspend fun scheduleReconnectAttempt(
    config: ErlangNodeConfig,
    session: ErlangSession,
    password: String
) {
    reconnectAttempt++
    val delaySec = (2L shl (reconnectAttempt - 1).coerceAtMost(4)).coerceAtMost(30L)
    _connectionState.value = ErlangConnectionState.Reconnecting(reconnectAttempt, delaySec.toInt())
    Log.w("ErlangBackendManager", "Mencoba reconnect ke server Erlang dalam ${delaySec}s (percobaan $reconnectAttempt)...")
    delay(1000L * delaySec)
    try {
        attemptSocketConnection(config, session, password)
    } catch (e: Exception) {
        Log.w("ErlangBackendManager", "Reconnect gagal: ${e.message}")
        // A failed attempt chains another schedule, which increments the counter again. Only
        // onOpen resets it.
        scheduleReconnect(config, session, password)
    }
}
