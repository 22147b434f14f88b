package id.garleria.android.data.erlang

import android.util.Log
import id.garleria.android.data.erlang.ErlangBackendManager.sendMessage
import kotlinx.coroutines.delay

/**
 * Flush all pending messages for a conversation, in order.
 */
internal suspend fun flushPendingQueue(pendingList: List<PendingMessage>, conversationId: String) {
    Log.i("ErlangBackendManager", "Flushing ${pendingList.size} pesan tertunda secara berurutan untuk conversation $conversationId")
    // Messages go strictly in list order, and the 150 ms pause precedes each one, including the
    // first. Ten messages take at least 1.5 s; an empty list sends nothing.
    for (pending in pendingList) {
        delay(150) // Jeda singkat antar pengiriman
        sendMessage(
            pending.toJid,
            pending.content,
            conversationId,
            pending.messageId,
            pending.messageType,
            pending.mediaUrl
        )
    }
}
