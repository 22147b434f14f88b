/*
 * Models a connection's lifecycle as one sealed set of states, so an exhaustive when covers
 * Disconnected, Connecting, Connected, Reconnecting and Error.
 */
package id.garleria.android.data.erlang

sealed class ErlangConnectionState {
    object Disconnected : ErlangConnectionState()
    data class Connecting(val endpoint: String) : ErlangConnectionState()
    data class Connected(
        val nodeName: String,
        val protocol: ErlangProtocol,
        val latencyMs: Long,
        val isLiveServer: Boolean
    ) : ErlangConnectionState()
    data class Reconnecting(val attempt: Int, val nextRetryInSec: Int) : ErlangConnectionState()
    /**
     * canRetry defaults to true, so an Error given only a message counts as retryable.
     */
    data class Error(val message: String, val canRetry: Boolean = true) : ErlangConnectionState()

    /**
     * Only Connected passes; Reconnecting returns false here.
     */
    fun isConnected(): Boolean = this is Connected
    fun isConnecting(): Boolean = this is Connecting
}
