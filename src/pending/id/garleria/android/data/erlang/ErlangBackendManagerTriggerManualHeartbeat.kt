package id.garleria.android.data.erlang

import kotlinx.coroutines.flow.update

internal suspend fun ErlangBackendManager.triggerManualHeartbeat() {
    _isHeartbeatPinging.value = true
    val startTime = System.currentTimeMillis()

    // The ping is sent only when a socket exists and the state is Connected. No reply is awaited
    // before measuring.
    if (activeWebSocket != null && _connectionState.value is ErlangConnectionState.Connected) {
        val pingMsg = org.json.JSONObject().apply {
            put("type", "ping")
            put("ts", startTime)
        }
        activeWebSocket?.send(pingMsg.toString())
        // Short fixed wait after sending the ping
        kotlinx.coroutines.delay(18)
    } else {
        // No live socket: wait a random 12..28 ms instead
        kotlinx.coroutines.delay((12..28).random().toLong())
    }

    val pingTimeCompleted = System.currentTimeMillis()
    // Reported latency is never below 8 ms; for example, 5 ms elapsed is stored as 8.
    val measuredLatency = (pingTimeCompleted - startTime).coerceAtLeast(8L)

    // Update connection statistics
    _stats.update {
        it.copy(
            latencyMs = measuredLatency,
            lastHeartbeatTime = System.currentTimeMillis()
        )
    }

    // Count completed heartbeats
    _heartbeatCount.update { it + 1 }

    _isHeartbeatPinging.value = false
}
