package id.garleria.android.data.erlang

import id.garleria.android.data.erlang.ErlangBackendManager._config
import id.garleria.android.data.erlang.ErlangBackendManager._connectionState
import id.garleria.android.data.erlang.ErlangBackendManager._heartbeatCount
import id.garleria.android.data.erlang.ErlangBackendManager._session
import id.garleria.android.data.erlang.ErlangBackendManager._stats
import id.garleria.android.data.erlang.ErlangBackendManager.activeWebSocket
import id.garleria.android.data.repository.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * Main heartbeat/ping loop — runs as coroutine while its scope is active.
 * Sends WebSocket ping (live) or simulates latency/process metrics (simulation).
 */
internal suspend fun CoroutineScope.heartbeatPingLoop(isLive: Boolean) {
    while (isActive) {
        // The interval is floored at 4000 ms. Config is reread every tick, so interval changes
        // apply from the next cycle.
        delay(_config.value.pingIntervalMs.coerceAtLeast(4000L))
        val cfg = _config.value

        // While offline, the tick skips the heartbeat count, the ping and the metric updates.
        if (!ChatRepository.isNetworkOnline().value) {
            // Jaringan offline terdeteksi
            _connectionState.value = ErlangConnectionState.Disconnected
            continue
        } else if (_connectionState.value is ErlangConnectionState.Disconnected) {
            // Jaringan kembali online setelah terputus, auto-connect otomatis
            if (_session.value == null) {
                _session.value = ErlangSession(
                    "garleria_user",
                    "user@chat.example",
                    "user",
                    "Pengguna GARLERIA",
                    cfg.nodeName,
                    "token_auto"
                )
            }
            _connectionState.value = ErlangConnectionState.Connected(
                cfg.nodeName,
                cfg.protocol,
                _stats.value.latencyMs,
                isLive
            )
        }

        _heartbeatCount.update { it + 1 }

        // With no socket, even live mode takes the simulation branch.
        if (isLive && activeWebSocket != null) {
            // Send ping frame over the live backend socket
            val pingJson = JSONObject().apply {
                put("type", "ping")
                put("ts", System.currentTimeMillis())
            }
            activeWebSocket?.send(pingJson.toString())
        } else {
            // Update simulation metrics
            val simulatedLatency = (10..26).random().toLong()
            // Random walk: processes move by -3..4 with a floor of 100, reductions by -1200..1800
            // with a floor of 50,000, and latency is drawn from 10–26 ms.
            _stats.update { current ->
                current.copy(
                    latencyMs = simulatedLatency,
                    activeBeamProcesses = (current.activeBeamProcesses + (-3..4).random()).coerceAtLeast(100),
                    reductionsPerSec = (current.reductionsPerSec + (-1200..1800).random()).coerceAtLeast(50_000L),
                    timestamp = System.currentTimeMillis()
                )
            }
        }
    }
}
