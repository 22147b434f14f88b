package id.garleria.android.data.erlang

import android.util.Log
import id.garleria.android.BuildConfig
import id.garleria.android.data.erlang.ErlangBackendManager._connectionState
import id.garleria.android.data.erlang.ErlangBackendManager.attemptSocketConnection
import id.garleria.android.data.erlang.ErlangBackendManager.fallbackToBeamSandbox
import id.garleria.android.data.erlang.ErlangBackendManager.scheduleReconnect

/**
 * Opens the socket for a new session; on failure reports the error and either
 * schedules a reconnect or, for guest/mock sessions in debug builds, falls back
 * to the BEAM sandbox.
 */
internal fun connectAndRecover(
    updatedConfig: ErlangNodeConfig,
    newSession: ErlangSession,
    password: String
) {
    // Only exceptions thrown by attemptSocketConnection itself reach this catch. Its recovery
    // mirrors the listener's onFailure branch.
    try {
        attemptSocketConnection(updatedConfig, newSession, password)
    } catch (e: Exception) {
        Log.w("ErlangBackendManager", "Socket connection failed: ${e.message}", e)
        _connectionState.value = ErlangConnectionState.Error("Tidak terhubung ke server Erlang: ${e.message}")
        // Guest or mock sessions are never retried here. In release builds they remain in the
        // Error state.
        if (!newSession.isGuestOrMock()) {
            scheduleReconnect(updatedConfig, newSession, password)
        } else if (BuildConfig.DEBUG) {
            fallbackToBeamSandbox(updatedConfig, newSession)
        }
    }
}
