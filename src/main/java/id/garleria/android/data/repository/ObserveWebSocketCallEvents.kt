package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ErlangAckEvent
import id.garleria.android.data.erlang.ErlangTypingEvent
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.ContactRequest
import id.garleria.android.data.model.ContactRequestStatus
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.model.User
import id.garleria.android.data.network.IncomingEvent
import id.garleria.android.data.network.GarleriaWebSocketClient

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Events are handled one at a time, in arrival order, for as long as the flow emits.
 */
internal suspend fun observeWebSocketCallEvents() {
    GarleriaWebSocketClient.getInstance().events.collect { event ->
        when (event) {
            is IncomingEvent.CallOffer -> {
                // Any call type other than "video", in any letter case, becomes a voice call.
                val callType = if (event.callType.equals("video", ignoreCase = true)) CallType.VIDEO else CallType.VOICE
                // A known contact's name and avatar win over the ones in the offer. A missing caller
                // name falls back to the first six characters of the id, so "abcdef123" gives
                // "User abcdef".
                val matchingContact = ChatRepository._availableUsers.value.find { it.id == event.fromUserId }
                val incomingData = IncomingCallData(
                    callId = event.callId,
                    callerId = event.fromUserId,
                    callerName = matchingContact?.displayName ?: event.callerName ?: "User ${event.fromUserId.take(6)}",
                    callerAvatar = matchingContact?.avatarUrl ?: event.callerAvatar ?: "https://i.pravatar.cc/150?u=${event.fromUserId}",
                    callType = callType,
                    sdpOffer = event.sdpOffer
                )
                ChatRepository.handleIncomingCallOffer(incomingData)
            }
            is IncomingEvent.CallAnswer -> {
                val remoteSdp = SessionDescription(SessionDescription.Type.ANSWER, event.sdpAnswer)
                // Runs in its own coroutine so collection continues; the call is marked connected
                // without waiting for it.
                ChatRepository.scope.launch {
                    ChatRepository.webRTCManager?.setRemoteDescription(remoteSdp)
                }
                // The callee answered: the call is connected, learns its id and its timer starts (StartCall.kt)
                ChatRepository._activeCall.update { it?.copy(statusText = "Tersambung", isConnected = true, callId = event.callId) }
            }
            is IncomingEvent.IceCandidate -> {
                // A missing sdpMid defaults to "0".
                val iceCand = IceCandidate(
                    event.sdpMid ?: "0",
                    event.sdpMLineIndex,
                    event.candidate
                )
                ChatRepository.webRTCManager?.addIceCandidate(iceCand)
            }
            is IncomingEvent.CallEnd -> {
                // Ends the ringing call and the active call that have its id; a call placed here knows
                // its id from the answer, so until then any end is its own.
                if (ChatRepository._incomingCall.value?.callId == event.callId) ChatRepository._incomingCall.value = null
                if (ChatRepository._activeCall.value?.callId.let { it == "" || it == event.callId }) {
                    ChatRepository.endCall(notifyPeer = false)
                }
            }
            is IncomingEvent.CallReject -> {
                // A reject of the ringing call clears it; otherwise the callee declined the call placed here.
                if (ChatRepository._incomingCall.value?.callId == event.callId) {
                    ChatRepository._incomingCall.value = null
                } else if (ChatRepository._activeCall.value != null) {
                    ChatRepository.endCall(notifyPeer = false)
                }
            }
            // The server's ack of a message sent over the chat socket: "sent" (held) or "delivered"
            is IncomingEvent.ChatAck -> if (event.messageId != null) {
                AckCollector.emit(ErlangAckEvent(event.messageId, "", System.currentTimeMillis(), event.status))
            }
            // A peer typing over the chat socket names the peer; shown like the Erlang typing
            is IncomingEvent.Typing -> {
                val convId = ChatRepository.localConversationId(event.conversationId, event.conversationId)
                val name = ChatRepository._availableUsers.value.find { it.id == event.conversationId }?.displayName ?: event.conversationId
                TypingEventsCollector.emit(mapOf(convId to ErlangTypingEvent(convId, event.conversationId, name, true)))
                // The chat socket sends no "stopped typing": the indicator lapses after a few seconds
                ChatRepository.scope.launch {
                    kotlinx.coroutines.delay(5000)
                    TypingEventsCollector.emit(mapOf(convId to ErlangTypingEvent(convId, event.conversationId, name, false)))
                }
            }
            is IncomingEvent.NewMessage -> {
                ChatRepository.handleIncomingWebSocketMessage(event)
            }
            is IncomingEvent.ContactInvite -> {
                val req = ContactRequest(
                    requestId = event.requestId,
                    senderId = event.fromUserId,
                    senderName = event.senderName,
                    senderAvatar = event.senderAvatar
                )
                // Skipped if the request id or sender is already pending; new requests go first.
                ChatRepository._pendingContactRequests.update { current ->
                    if (current.any { it.requestId == req.requestId || it.senderId == req.senderId }) current
                    else listOf(req) + current
                }
            }
            is IncomingEvent.ContactAccept -> {
                val acceptedUser = User(
                    id = event.fromUserId,
                    username = event.fromUserId.lowercase(),
                    displayName = event.senderName,
                    avatarUrl = event.senderAvatar,
                    phone = event.fromUserId,
                    isOnline = true
                )
                // A new id is added at the end of the list; a known one (the invite's placeholder
                // "Pengguna <id>") takes the accepting user's name and avatar, and so does its chat.
                ChatRepository._availableUsers.update { current ->
                    if (current.any { it.id == acceptedUser.id }) current.map { if (it.id == acceptedUser.id) it.copy(displayName = acceptedUser.displayName, avatarUrl = acceptedUser.avatarUrl) else it }
                    else current + acceptedUser
                }
                val convId = ChatRepository.getOrCreateConversationWithUser(acceptedUser)
                ChatRepository._conversations.update { list -> list.map { if (it.id == convId) it.copy(name = acceptedUser.displayName, avatarUrl = acceptedUser.avatarUrl) else it } }
                ChatRepository._pendingContactRequests.update { queue ->
                    queue.map { if (it.requestId == event.requestId) it.copy(status = ContactRequestStatus.ACCEPTED) else it }
                }
            }
            else -> Unit
        }
    }
}
