package id.garleria.android.data.erlang

/**
 * User presence data class
 */
data class ErlangUserPresence(
    val userId: String,
    val jid: String,
    val displayName: String,
    val isOnline: Boolean,
    val lastSeenTimestamp: Long = System.currentTimeMillis(),
    val statusText: String = "Online"
)
