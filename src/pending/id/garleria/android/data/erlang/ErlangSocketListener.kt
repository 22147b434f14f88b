package id.garleria.android.data.erlang

import android.util.Log
import id.garleria.android.BuildConfig
import id.garleria.android.data.erlang.ErlangBackendManager._connectionState
import id.garleria.android.data.erlang.ErlangBackendManager.fallbackToBeamSandbox
import id.garleria.android.data.erlang.ErlangBackendManager.handleIncomingPacket
import id.garleria.android.data.erlang.ErlangBackendManager.reconnectAttempt
import id.garleria.android.data.erlang.ErlangBackendManager.reconnectJob
import id.garleria.android.data.erlang.ErlangBackendManager.scheduleReconnect
import id.garleria.android.data.erlang.ErlangBackendManager.startHeartbeatPing
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * WebSocket listener for [ErlangBackendManager] — forwards lifecycle and
 * message events to the manager's internal state machine.
 */
internal class ErlangSocketListener(
    private val connectionStartTime: Long,
    private val config: ErlangNodeConfig,
    private val session: ErlangSession,
    private val password: String
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Resetting the counter makes the next failure's backoff start again at 2 s. Cancelling
        // the pending reconnect job keeps it from opening a second socket.
        reconnectAttempt = 0
        reconnectJob?.cancel()
        val connectedLatency = System.currentTimeMillis() - connectionStartTime
        Log.i("ErlangBackendManager", "Connected to live Erlang backend at ${config.endpointUrl} (latency: ${connectedLatency}ms)")
        // Latency is floored at 4 ms, so a measured 1 ms is reported as 4.
        _connectionState.value = ErlangConnectionState.Connected(
            config.nodeName,
            config.protocol,
            connectedLatency.coerceAtLeast(4L),
            true
        )

        // Send auth handshake packet to the Erlang server
        val authPacket = JSONObject().apply {
            put("type", "auth_handshake")
            put("node", config.nodeName)
            put("cookie", config.magicCookie)
            put("jid", session.jid)
            put("username", session.username)
            put("token", session.authToken)
            put("protocol", config.protocol.name)
            put("timestamp", System.currentTimeMillis())
        }
        webSocket.send(authPacket.toString())
        // The heartbeat loop starts in live mode only after the auth packet is queued, so the
        // first ping follows the handshake.
        startHeartbeatPing(true)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        handleIncomingPacket(text)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        val errMsg = t.message ?: "Koneksi terputus"
        Log.w("ErlangBackendManager", "Erlang socket error: $errMsg")
        _connectionState.value = ErlangConnectionState.Error(
            "Tidak terhubung ke server (${config.serverHost}): $errMsg"
        )
        // Guest or mock sessions never reconnect. Debug builds fall back to the sandbox, and
        // release builds stay in Error.
        if (!session.isGuestOrMock()) {
            scheduleReconnect(config, session, password)
        } else if (BuildConfig.DEBUG) {
            fallbackToBeamSandbox(config, session)
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.i("ErlangBackendManager", "Erlang WebSocket closed: $reason ($code)")
        // Only a close from Connected triggers a reconnect. A close after onFailure, with the
        // state already Error or Reconnecting, does not schedule a second one.
        if (_connectionState.value is ErlangConnectionState.Connected) {
            _connectionState.value = ErlangConnectionState.Disconnected
            if (!session.isGuestOrMock()) {
                scheduleReconnect(config, session, password)
            }
        }
    }
}
