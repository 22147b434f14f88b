/*
 * Holds a user's identity, node name and auth token; connectedSince defaults to the creation time.
 */
package id.garleria.android.data.erlang

data class ErlangSession(
    val userId: String,
    val jid: String,
    val username: String,
    val displayName: String,
    val nodeName: String,
    val authToken: String,
    val connectedSince: Long = System.currentTimeMillis(),
    val isGuestOrMock: Boolean = false
) {
    /**
     * A constant label, not taken from ErlangProtocol.
     */
    val protocol: String get() = "Cowboy WebSocket (BEAM)"
}
