/*
 * Records one user's typing state in a conversation, stamped with its creation time.
 */
package id.garleria.android.data.erlang

data class ErlangTypingEvent(
    val conversationId: String,
    val userId: String,
    val userName: String,
    val isTyping: Boolean,
    val action: String = "typing",
    val timestamp: Long = System.currentTimeMillis()
)
