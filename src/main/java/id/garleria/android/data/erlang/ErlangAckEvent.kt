/*
 * Carries a server acknowledgement for one message, with status defaulting to "persisted_mnesia".
 */
package id.garleria.android.data.erlang

data class ErlangAckEvent(
    val messageId: String,
    val conversationId: String,
    val serverTimestamp: Long,
    val status: String = "persisted_mnesia"
)
