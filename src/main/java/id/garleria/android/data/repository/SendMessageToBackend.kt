/*
 * Forwards an outgoing chat message to the Erlang backend manager, using the conversation id as
 * the recipient address and discarding any exception the send throws.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangBackendManager

internal fun sendChatRemote(conversationId: String, content: String, messageId: String) {
    try {
        ErlangBackendManager.sendMessage(
            conversationId = conversationId,
            content = content,
            toJid = conversationId,
            messageId = messageId
        )
    } catch (e: Exception) {
        // Backend send failures are ignored
    }
}
