package id.garleria.android.data.erlang

import android.util.Log
import id.garleria.android.data.erlang.ErlangBackendManager._connectionState
import id.garleria.android.data.erlang.ErlangBackendManager.attemptSocketConnection

/**
 * Unlike connectAndRecover, this reports the error but schedules no reconnect and no sandbox
 * fallback, so the state stays Error.
 */
internal fun connectSessionAndRecover(
    updatedConfig: ErlangNodeConfig,
    session: ErlangSession,
    password: String
) {
    try {
        attemptSocketConnection(updatedConfig, session, password)
    } catch (e: Exception) {
        Log.w("ErlangBackendManager", "Socket connection failed: ${e.message}", e)
        _connectionState.value = ErlangConnectionState.Error("Tidak terhubung ke server Erlang: ${e.message}")
    }
}
