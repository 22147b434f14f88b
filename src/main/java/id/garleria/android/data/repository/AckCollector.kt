package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangAckEvent
import id.garleria.android.data.model.MessageStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal object AckCollector : FlowCollector<ErlangAckEvent> {
    override suspend fun emit(value: ErlangAckEvent) {
        // The server's word on a message, from either socket: it holds it (SENT), the peer's device
        // has it (DELIVERED), or it was given up (FAILED). The client's own notes (written to the
        // socket, queued, waiting for a key) change nothing.
        val status = when (value.status) {
            "persisted_mnesia", "queued_offline", "sent" -> MessageStatus.SENT
            "delivered" -> MessageStatus.DELIVERED
            "not_delivered" -> MessageStatus.FAILED
            else -> return
        }
        // The ack names the message; the conversation id on the wire may not be this side's
        ChatRepository._messagesByConversation.update { map ->
            map.mapValues { (_, msgs) ->
                msgs.map {
                    // A status only moves forward, so a late "sent" never undoes DELIVERED or READ
                    if (it.id == value.messageId && (it.status < status || it.status == MessageStatus.FAILED))
                        it.copy(status = status) else it
                }
            }
        }
        if (status == MessageStatus.FAILED) return
        // Acked: it leaves the outbox, and the chat list shows the last message's new status
        ChatRepository.removeFromOutbox(value.messageId)
        val convId = ChatRepository._messagesByConversation.value.entries
            .find { (_, msgs) -> msgs.lastOrNull()?.id == value.messageId }?.key ?: return
        val shown = ChatRepository._messagesByConversation.value[convId]!!.last().status
        ChatRepository._conversations.update { list ->
            list.map { if (it.id == convId) it.copy(lastMessageStatus = shown) else it }
        }
    }
}
