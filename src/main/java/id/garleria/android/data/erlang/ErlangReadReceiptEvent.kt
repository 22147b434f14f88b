/*
 * Records that a reader read a message, timestamped when the event is created.
 */
package id.garleria.android.data.erlang

data class ErlangReadReceiptEvent(
    val conversationId: String,
    val messageId: String,
    val readerJid: String,
    val timestamp: Long = System.currentTimeMillis()
)
