package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangAckEvent
import id.garleria.android.data.model.MessageStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal object AckCollector : FlowCollector<ErlangAckEvent> {
    override suspend fun emit(value: ErlangAckEvent) {
        ChatRepository._messagesByConversation.update { map ->
            val msgs = map[value.conversationId] ?: emptyList()
            map + (value.conversationId to msgs.map {
                // Only a message still SENDING becomes SENT; an ack in any other status, such as
                // READ, changes nothing.
                if (it.id == value.messageId && it.status == MessageStatus.SENDING)
                    it.copy(status = MessageStatus.SENT) else it
            })
        }
    }
}
