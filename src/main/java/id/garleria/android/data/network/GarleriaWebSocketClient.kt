/*
 * Keeps one OkHttp WebSocket open to the chat server. It turns outgoing chat, typing,
 * call-signalling and contact actions into JSON frames, and turns incoming frames into
 * IncomingEvent values on a shared flow. connect opens a socket whose listener sends a
 * bind_session frame once the socket opens, while connectionState tracks each step. When the
 * current socket closes or fails, scheduleReconnectIfNeeded reopens it after an exponential delay
 * unless disconnect set manuallyClosed. The webSocket field is shared by caller threads and
 * listener callbacks; detachSocket and isStale read and swap it under the instance lock, so
 * callbacks from a replaced socket are dropped.
 */
package id.garleria.android.data.network

import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import id.garleria.android.BuildConfig
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket client for Garleria Messenger.
 *
 * Wire protocol is JSON over a single WebSocket.
 *
 * Auth: token in query string `?token=...`. Reconnect with exponential backoff.
 */
class GarleriaWebSocketClient(
    private val wsBaseUrl: String = BuildConfig.CHAT_WS_URL,  // buat WebSocket
    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(10, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Kotlin classes such as JoinConversation and IncomingEnvelope go through the reflective
     * Kotlin adapter, while Map payloads use Moshi's built-in map adapter.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * Null before the first connect, after disconnect, and briefly while connect swaps sockets;
     * every send method does nothing while it is null.
     */
    private var webSocket: WebSocket? = null
    private var reconnectJob: Job? = null
    /**
     * Index passed to backoffDelayMillis; connect and each successful onOpen reset it to 0, and
     * each scheduled reconnect raises it by one.
     */
    private var reconnectAttempt: Int = 0
    /**
     * Kept for reconnects; scheduleReconnectIfNeeded returns early until connect has stored a
     * token.
     */
    private var currentToken: String? = null
    private var manuallyClosed = false
    /**
     * SupervisorJob keeps one failed reconnect coroutine from cancelling the scope for later ones;
     * with no dispatcher given, launches run on Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Moves to CONNECTING in openSocket, CONNECTED in onOpen, and back to DISCONNECTED on close,
     * failure or disconnect.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * With no replay, events emitted while nobody collects are lost; the 64 extra slots let
     * tryEmit return without suspending while collectors lag, and once those slots are full
     * tryEmit returns false and the event is not delivered.
     */
    private val _events = MutableSharedFlow<IncomingEvent>(extraBufferCapacity = 64)
    val events: Flow<IncomingEvent> = _events.asSharedFlow()

    fun connect(token: String) {
        manuallyClosed = false
        currentToken = token
        // Starting from 0 makes the first retry after a fresh connect wait 1 s.
        reconnectAttempt = 0
        // A second connect replaces the open socket, and a reconnect still waiting: the replaced
        // socket, while it closes, neither delivers nor reconnects
        reconnectJob?.cancel()
        detachSocket()?.close(1000, "client_reconnect")
        openSocket(token)
    }

    fun disconnect() {
        // The flag must be set before close(). A reconnect still waiting then sees it and does not
        // reopen; the closed socket's own callbacks are ignored.
        manuallyClosed = true
        detachSocket()?.close(1000, "client_disconnect")
        // Set here because the detached socket's onClosed now counts as stale and will not update
        // the state.
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    /**
     * The id is sent as given, without the @-suffix stripping that sendChatMessage applies.
     */
    fun joinConversation(conversationId: String) {
        val adapter = moshi.adapter(JoinConversation::class.java)
        webSocket?.send(adapter.toJson(JoinConversation(conversationId = conversationId)))
    }

    fun sendChatMessage(
        conversationId: String,
        text: String,
        messageId: String = UUID.randomUUID().toString(),
        type: String = "text",
        mediaUrl: String? = null,
        mediaMeta: String? = null
    ) {
        // Strip @server suffix for routing in conversation_id field
        val cleanTarget = conversationId.substringBefore("@").trim()

        // Several values go out under two keys (type and msg_type, to and conversation_id, text
        // and content), and null media fields become empty strings, so every chat frame carries
        // all ten keys; for example "room7@node " yields "room7" for both to and conversation_id.
        val payloadMap = mapOf(
            "type" to type,
            "msg_type" to type,
            "action" to "send_chat",
            "to" to cleanTarget,
            "conversation_id" to cleanTarget,
            "id" to messageId,
            "text" to text,
            "content" to text,
            "media_url" to (mediaUrl ?: ""),
            "media_meta" to (mediaMeta ?: "")
        )
        // The same raw Map adapter serialises the flat maps here and the nested data maps of the
        // contact methods.
        val adapter = moshi.adapter(Map::class.java)
        webSocket?.send(adapter.toJson(payloadMap))
    }

    /**
     * A typing frame also carries action send_chat and the stripped target, but no message id or
     * text.
     */
    fun sendTyping(conversationId: String) {
        val cleanTarget = conversationId.substringBefore("@").trim()
        val map = mapOf(
            "type" to "typing",
            "action" to "send_chat",
            "to" to cleanTarget,
            "conversation_id" to cleanTarget
        )
        val adapter = moshi.adapter(Map::class.java)
        webSocket?.send(adapter.toJson(map))
    }

    /**
     * No call id is sent with an offer, whereas the answer, reject, end and ICE methods each
     * require one.
     */
    fun sendCallOffer(toUserId: String, sdp: String, callType: String = "voice") {
        val cleanTarget = toUserId.substringBefore("@").trim()
        val map = mapOf(
            "type" to "call_offer",
            "action" to "send_chat",
            "to" to cleanTarget,
            "target" to cleanTarget,
            "sdp" to sdp,
            "call_type" to callType
        )
        val adapter = moshi.adapter(Map::class.java)
        webSocket?.send(adapter.toJson(map))
    }

    /**
     * Answer, reject, end and ICE frames name only the call through call_id, with no to, target or
     * action key.
     */
    fun sendCallAnswer(callId: String, sdp: String) {
        val map = mapOf(
            "type" to "call_answer",
            "call_id" to callId,
            "sdp" to sdp
        )
        val adapter = moshi.adapter(Map::class.java)
        webSocket?.send(adapter.toJson(map))
    }

    fun sendCallReject(callId: String, reason: String = "rejected") {
        val map = mapOf(
            "type" to "call_reject",
            "call_id" to callId,
            "reason" to reason
        )
        val adapter = moshi.adapter(Map::class.java)
        webSocket?.send(adapter.toJson(map))
    }

    fun sendCallEnd(callId: String) {
        val map = mapOf(
            "type" to "call_end",
            "call_id" to callId
        )
        val adapter = moshi.adapter(Map::class.java)
        webSocket?.send(adapter.toJson(map))
    }

    /**
     * Only the candidate string is sent, while incoming ice_candidate handling also reads sdp_mid
     * and sdp_mline_index.
     */
    fun sendIceCandidate(callId: String, candidate: String) {
        val map = mapOf(
            "type" to "ice_candidate",
            "call_id" to callId,
            "candidate" to candidate
        )
        val adapter = moshi.adapter(Map::class.java)
        webSocket?.send(adapter.toJson(map))
    }

    /**
     * The default id is "req_" plus the first six characters of a random UUID, such as
     * "req_3f9a1c", and goes out both as id and as data.request_id; toUserId is sent without
     * @-suffix stripping.
     */
    fun sendContactInvite(toUserId: String, senderName: String, senderAvatar: String, requestId: String = "req_${UUID.randomUUID().toString().take(6)}") {
        val map = mapOf(
            "action" to "send_chat",
            "type" to "contact_invite",
            "to" to toUserId,
            "id" to requestId,
            "body" to "Ingin menambahkan Anda sebagai kontak di GARLERIA",
            "data" to mapOf(
                "request_id" to requestId,
                "sender_name" to senderName,
                "sender_avatar" to senderAvatar
            )
        )
        val adapter = moshi.adapter(Map::class.java)
        webSocket?.send(adapter.toJson(map))
    }

    /**
     * Same frame shape as the invite; the default builds a fresh id instead of reusing one from an
     * earlier invite.
     */
    fun sendContactAccept(toUserId: String, senderName: String, senderAvatar: String, requestId: String = "req_${UUID.randomUUID().toString().take(6)}") {
        val map = mapOf(
            "action" to "send_chat",
            "type" to "contact_accept",
            "to" to toUserId,
            "id" to requestId,
            "body" to "Menerima undangan kontak Anda",
            "data" to mapOf(
                "request_id" to requestId,
                "sender_name" to senderName,
                "sender_avatar" to senderAvatar
            )
        )
        val adapter = moshi.adapter(Map::class.java)
        webSocket?.send(adapter.toJson(map))
    }

    private fun openSocket(token: String) {
        _connectionState.value = ConnectionState.CONNECTING
        // With token "abc", the result is the base URL followed by "?token=abc".
        val url = "$wsBaseUrl?token=$token"
        val request = Request.Builder().url(url).build()
        // Its callbacks wait for this, so a socket that fails or opens at once is not taken for a replaced one
        synchronized(this) { webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket that opens resets the backoff, so the next drop waits 1 s again.
                reconnectAttempt = 0
                // CONNECTED means the socket is open and the bind_session frame below is queued
                // first, not that it was accepted. The token goes out both in the URL and in that frame.
                try {
                    val authPayload = mapOf(
                        "type" to "auth",
                        "action" to "bind_session",
                        "token" to token
                    )
                    val adapter = moshi.adapter(Map::class.java)
                    webSocket.send(adapter.toJson(authPayload))
                } catch (e: Exception) {
                    // A failure while building or queueing the auth frame is only logged; the
                    // state still becomes CONNECTED.
                    Log.e("GarleriaWebSocketClient", "Error sending session auto-bind: ${e.message}", e)
                }
                _connectionState.value = ConnectionState.CONNECTED
            }
            // Frames from a replaced or detached socket never reach handleIncoming or the events
            // flow.
            override fun onMessage(webSocket: WebSocket, text: String) { if (!isStale(webSocket)) handleIncoming(text) }
            // Answers the server's close with the same code and reason to finish the handshake;
            // this also runs for stale sockets, which only closes them.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A stale close leaves the state alone and does not reconnect, so connect
                // replacing a socket never starts a reconnect loop.
                if (isStale(webSocket)) return
                _connectionState.value = ConnectionState.DISCONNECTED
                scheduleReconnectIfNeeded()
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Failure is treated the same as a close: state drops to DISCONNECTED and a
                // reconnect may be scheduled.
                if (isStale(webSocket)) return
                _connectionState.value = ConnectionState.DISCONNECTED
                scheduleReconnectIfNeeded()
            }
        }) }
    }

    /** A socket replaced or closed by the client since it was opened; its callbacks are ignored. */
    private fun isStale(socket: WebSocket) = synchronized(this) { socket !== webSocket }

    /** The open socket, no longer current, so that nothing it reports while closing counts. */
    private fun detachSocket(): WebSocket? = synchronized(this) { webSocket.also { webSocket = null } }

    /**
     * The delay is taken from the current attempt before incrementing, so three drops in a row
     * wait 1 s, 2 s and 4 s.
     */
    private fun scheduleReconnectIfNeeded() {
        if (manuallyClosed) return
        val token = currentToken ?: return
        val delayMs = backoffDelayMillis(reconnectAttempt)
        reconnectAttempt += 1
        reconnectJob = scope.launch {
            delay(delayMs)
            // Checked again after the wait because disconnect may have run while the coroutine
            // slept.
            if (!manuallyClosed) openSocket(token)
        }
    }

    /**
     * Attempt 3 gives 1000 × 2³ = 8000 ms; the exponent stops at 5, and 1000 × 2⁵ = 32000 is
     * clipped to 30000, so attempt 5 and every later one wait 30 s.
     */
    private fun backoffDelayMillis(attempt: Int): Long {
        val capped = minOf(attempt, 5)
        val factor = 2.0.pow(capped.toDouble())
        return minOf(1000.0 * factor, 30_000.0).toLong()
    }

    private fun handleIncoming(text: String) {
        val envAdapter = moshi.adapter(IncomingEnvelope::class.java)
        // Malformed JSON, or JSON that does not fit IncomingEnvelope, becomes null here and is
        // passed on as Unknown with the raw text.
        val env = runCatching { envAdapter.fromJson(text) }.getOrNull()
        if (env == null) {
            _events.tryEmit(IncomingEvent.Unknown(raw = text))
            return
        }
        val data = env.data
        val event = when (env.type) {
            "contact_invite" -> {
                // request_id in data wins over the envelope id; unlike the call branches, the
                // envelope's from wins over data.from here.
                val requestId = (data?.get("request_id") as? String) ?: env.id ?: ""
                val from = env.from ?: (data?.get("from") as? String) ?: ""
                val senderName = (data?.get("sender_name") as? String) ?: "Pengguna Garleria"
                val senderAvatar = (data?.get("sender_avatar") as? String) ?: "https://i.pravatar.cc/150?u=$from"
                // A contact frame without any sender yields null, which becomes Unknown at the
                // end.
                if (from.isNotEmpty()) IncomingEvent.ContactInvite(requestId, from, senderName, senderAvatar) else null
            }
            "contact_accept" -> {
                val requestId = (data?.get("request_id") as? String) ?: env.id ?: ""
                val from = env.from ?: (data?.get("from") as? String) ?: ""
                val senderName = (data?.get("sender_name") as? String) ?: "Pengguna Garleria"
                val senderAvatar = (data?.get("sender_avatar") as? String) ?: "https://i.pravatar.cc/150?u=$from"
                if (from.isNotEmpty()) IncomingEvent.ContactAccept(requestId, from, senderName, senderAvatar) else null
            }
            "offline_chat", "chat_delivery", "chat_message" -> {
                // Without a conversation id, the sender is used as the conversation, taken from
                // the envelope and then from data, and only after that data.conversation_id.
                val convId = env.conversationId
                    ?: env.from
                    ?: (data?.get("from") as? String)
                    ?: (data?.get("conversation_id") as? String)

                val body = env.body
                    ?: env.text
                    ?: (data?.get("body") as? String)
                    ?: ""

                val mediaUrl = env.mediaUrl ?: (data?.get("media_url") as? String)
                val mediaMeta = env.mediaMeta ?: (data?.get("media_meta") as? String)
                // The message type comes only from data.type and defaults to "text"; the
                // envelope's own type is the frame kind.
                val msgType = (data?.get("type") as? String) ?: "text"
                val senderId = env.from ?: (data?.get("from") as? String)

                // A chat frame with none of the four id sources becomes Unknown.
                if (convId != null) {
                    IncomingEvent.NewMessage(
                        conversationId = convId,
                        messageId = env.msgId ?: env.id,
                        text = body,
                        messageType = msgType,
                        mediaUrl = mediaUrl,
                        mediaMeta = mediaMeta,
                        senderId = senderId
                    )
                } else null
            }
            "call_offer" -> {
                // For call frames data.call_id beats the envelope id, and data.from beats the
                // envelope's from; an offer without both an id and an SDP is turned into Unknown.
                val callId = (data?.get("call_id") as? String) ?: env.id ?: ""
                val from = (data?.get("from") as? String) ?: env.from ?: ""
                val sdp = (data?.get("sdp") as? String) ?: ""
                val callType = (data?.get("call_type") as? String) ?: "voice"
                val callerName = data?.get("caller_name") as? String
                val callerAvatar = data?.get("caller_avatar") as? String
                if (callId.isNotEmpty() && sdp.isNotEmpty()) {
                    IncomingEvent.CallOffer(callId, from, sdp, callType, callerName, callerAvatar)
                } else null
            }
            "call_answer" -> {
                val callId = (data?.get("call_id") as? String) ?: env.id ?: ""
                val from = (data?.get("from") as? String) ?: env.from ?: ""
                val sdp = (data?.get("sdp") as? String) ?: ""
                if (callId.isNotEmpty() && sdp.isNotEmpty()) IncomingEvent.CallAnswer(callId, from, sdp) else null
            }
            "call_reject" -> {
                val callId = (data?.get("call_id") as? String) ?: env.id ?: ""
                val from = (data?.get("from") as? String) ?: env.from ?: ""
                val reason = (data?.get("reason") as? String) ?: "rejected"
                if (callId.isNotEmpty()) IncomingEvent.CallReject(callId, from, reason) else null
            }
            "call_end" -> {
                val callId = (data?.get("call_id") as? String) ?: env.id ?: ""
                val from = (data?.get("from") as? String) ?: env.from ?: ""
                val reason = data?.get("reason") as? String
                if (callId.isNotEmpty()) IncomingEvent.CallEnd(callId, from, reason) else null
            }
            "ice_candidate" -> {
                val callId = (data?.get("call_id") as? String) ?: env.id ?: ""
                val from = (data?.get("from") as? String) ?: env.from ?: ""
                val candidate = (data?.get("candidate") as? String) ?: ""
                val sdpMid = data?.get("sdp_mid") as? String
                // Any numeric type is accepted and truncated with toInt; a missing or non-numeric
                // index becomes 0.
                val sdpMLineIndex = (data?.get("sdp_mline_index") as? Number)?.toInt() ?: 0
                if (callId.isNotEmpty() && candidate.isNotEmpty()) {
                    IncomingEvent.IceCandidate(callId, from, candidate, sdpMid, sdpMLineIndex)
                } else null
            }
            "chat_ack", "chat_sent" -> IncomingEvent.ChatAck(env.msgId ?: env.id, env.status ?: "sent")
            "joined" -> env.conversationId?.let { IncomingEvent.Joined(it) }
            "typing" -> env.conversationId?.let { IncomingEvent.Typing(it) }
            "pong" -> IncomingEvent.Pong(env.ts ?: 0L)
            "error" -> IncomingEvent.ServerError(env.message ?: "unknown_error")
            else -> IncomingEvent.Unknown(raw = text)
        }
        // Every branch that yields null falls back to Unknown with the raw text, so each handled
        // frame produces exactly one emit attempt.
        _events.tryEmit(event ?: IncomingEvent.Unknown(raw = text))
    }

    companion object {
        /**
         * Volatile makes the first unlocked read see a fully built instance, so the lock is only
         * taken while the instance is still null.
         */
        @Volatile
        private var instance: GarleriaWebSocketClient? = null

        /**
         * wsBaseUrl only matters on the first call; later calls get the existing client whatever
         * URL they pass.
         */
        fun getInstance(wsBaseUrl: String = BuildConfig.CHAT_WS_URL): GarleriaWebSocketClient {     // buat ws
            return instance ?: synchronized(this) {
                instance ?: GarleriaWebSocketClient(wsBaseUrl).also { instance = it }
            }
        }
    }
}
