/*
 * Holds one audit record: event type, timestamp, peer or group id, and free-text details.
 */
package id.garleria.android.data.erlang

data class AuditEntry(
    val type: String,
    val timestamp: Long,
    val peerId: String,
    val details: String,
)
