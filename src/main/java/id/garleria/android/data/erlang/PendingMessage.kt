package id.garleria.android.data.erlang

/**
 * Pending message for store-and-forward delivery
 */
data class PendingMessage(
    val toJid: String,
    val content: String,
    val messageId: String,
    val messageType: String,
    val mediaUrl: String?,
    val timestamp: Long
)
