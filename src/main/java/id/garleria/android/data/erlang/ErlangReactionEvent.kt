/*
 * Records one emoji reaction being added or removed on a message, timestamped at creation.
 */
package id.garleria.android.data.erlang

data class ErlangReactionEvent(
    val conversationId: String,
    val messageId: String,
    val emoji: String,
    val userId: String,
    val isAdded: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
