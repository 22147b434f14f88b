/*
 * Marks messages in one conversation as READ within one atomic update of the shared message map,
 * creating an empty entry if the conversation is unknown.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangReadReceiptEvent
import id.garleria.android.data.model.MessageStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal object ReadReceiptCollector : FlowCollector<ErlangReadReceiptEvent> {
    override suspend fun emit(value: ErlangReadReceiptEvent) {
        ChatRepository._messagesByConversation.update { map ->
            val msgs = map[value.conversationId] ?: emptyList()
            map + (value.conversationId to msgs.map {
                // "all" marks every message in the conversation; READ is set whatever the current
                // status, even FAILED.
                if (value.messageId == "all" || it.id == value.messageId)
                    it.copy(status = MessageStatus.READ) else it
            })
        }
    }
}
