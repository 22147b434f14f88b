/*
 * Defines the closed set of event values a client can receive: chat messages and acknowledgements,
 * presence, contact requests, call signaling and a catch-all. Because the class is sealed, a when
 * over IncomingEvent can cover every subtype without an else branch, and as data classes the
 * events compare by value.
 */
package id.garleria.android.data.network

/**
 * Typed model of events received from the server.
 */
sealed class IncomingEvent {
    /**
     * messageId may be null; messageType defaults to "text" and the media and sender fields
     * default to null, so a plain text message needs only three arguments.
     */
    data class NewMessage(
        val conversationId: String,
        val messageId: String?,
        val text: String,
        val messageType: String = "text",
        val mediaUrl: String? = null,
        val mediaMeta: String? = null,
        val senderId: String? = null
    ) : IncomingEvent()

    data class Typing(val conversationId: String) : IncomingEvent()
    data class Joined(val conversationId: String) : IncomingEvent()
    data class ChatAck(val messageId: String?, val status: String) : IncomingEvent()
    data class Pong(val timestampMillis: Long) : IncomingEvent()
    data class ServerError(val message: String) : IncomingEvent()

    // Contact events
    data class ContactInvite(
        val requestId: String,
        val fromUserId: String,
        val senderName: String,
        val senderAvatar: String
    ) : IncomingEvent()
    
    data class ContactAccept(
        val requestId: String,
        val fromUserId: String,
        val senderName: String,
        val senderAvatar: String
    ) : IncomingEvent()

    // Call signaling events
    data class CallOffer(
        val callId: String,
        val fromUserId: String,
        val sdpOffer: String,
        val callType: String = "voice",
        val callerName: String? = null,
        val callerAvatar: String? = null
    ) : IncomingEvent()

    data class CallAnswer(
        val callId: String,
        val fromUserId: String,
        val sdpAnswer: String
    ) : IncomingEvent()

    /**
     * When no index is given, sdpMLineIndex defaults to 0, the first media line, while sdpMid
     * stays null.
     */
    data class IceCandidate(
        val callId: String,
        val fromUserId: String,
        val candidate: String,
        val sdpMid: String? = null,
        val sdpMLineIndex: Int = 0
    ) : IncomingEvent()

    /**
     * Unlike CallEnd, whose reason is nullable, a rejection always carries a reason, defaulting to
     * "rejected".
     */
    data class CallReject(
        val callId: String,
        val fromUserId: String,
        val reason: String = "rejected"
    ) : IncomingEvent()

    data class CallEnd(
        val callId: String,
        val fromUserId: String,
        val reason: String? = null
    ) : IncomingEvent()

    /**
     * Carries only the raw string, with no typed fields.
     */
    data class Unknown(val raw: String) : IncomingEvent()
}
