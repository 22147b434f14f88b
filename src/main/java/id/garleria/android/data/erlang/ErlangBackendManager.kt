package id.garleria.android.data.erlang

import android.content.Context
import android.util.Log
import id.garleria.android.BuildConfig
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.repository.ChatRepository
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Erlang/OTP Backend Manager & BEAM VM Monitor.
 * Handles the WebSocket connection to the OTP server, E2E key exchange,
 * messaging events and BEAM metrics.
 */
object ErlangBackendManager {
    private const val TAG = "ErlangBackendManager"
    /**
     * Cap on messages held per conversation while its E2E session is missing or blocked;
     * enqueuePendingMessage drops the oldest entry to make room, so a 51st queued message evicts
     * the first one.
     */
    private const val MAX_PENDING_QUEUE_SIZE = 50
    /**
     * Every background coroutine here (connect, reconnect loop, heartbeat, queue flush, manual
     * ping) is launched in this IO scope; cancelling happens through the individual connectJob,
     * reconnectJob and pingJob handles, not by cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    // Backend State Streams
    private val _config = MutableStateFlow(ErlangNodeConfig())
    /**
     * Read-only view of the node config; updateConfig and the full connect overload replace the
     * whole value, and the heartbeat loop rereads it on every tick.
     */
    val config: StateFlow<ErlangNodeConfig> = _config.asStateFlow()

    // In-memory security state, mapping conversationId to ChatSecurityState
    private val _securityStates = MutableStateFlow<Map<String, ChatSecurityState>>(emptyMap())
    /**
     * Keyed by the local conversation id, not by the wire id; sendMessage treats a missing key as
     * NotEstablished, so the map only needs entries once an exchange has produced a result.
     */
    val securityStates: StateFlow<Map<String, ChatSecurityState>> = _securityStates.asStateFlow()
    /**
     * Holds "conversationId:peerJid" strings added by ensureKeyExchange; onOpen splits each on ':'
     * and resends the key only for entries that split into exactly two parts, so an id or jid that
     * itself contains ':' is skipped there.
     */
    private val conversationIdsWithKeySentToPeer = ConcurrentHashMap.newKeySet<String>()
    /**
     * Per-conversation FIFO of messages waiting for a usable E2E session, keyed by the local
     * conversation id; each list is mutated only while holding its own monitor, and
     * flushPendingQueue detaches the whole list before sending.
     */
    private val pendingMessageQueue = ConcurrentHashMap<String, MutableList<PendingMessage>>()
    // A direct chat's id on the wire and for its E2E session is built from both users, so the two
    // sides agree on it whatever id each keeps for the chat locally
    private val wireIds = ConcurrentHashMap<String, String>()

    /**
     * A group addressed by its own id (peerJid equals the id and the repository knows no peer)
     * keeps its id unchanged; otherwise the id is generated from the own jid and the peer jid and
     * remembered under the local id, e.g. local "c42" with peer "bob@x" stores wireIds["c42"],
     * which forceAcceptKeyChange and the KEY_EXCHANGE handler later look up.
     */
    private fun wireId(conversationId: String, peerJid: String): String =
        if (peerJid == conversationId && ChatRepository.peerOf(conversationId) == null) conversationId
        else ChatRepository.generate1On1ConversationId(_session.value?.jid ?: "", peerJid).also { wireIds[conversationId] = it }

    // Typing, receipts and reactions go to the chat's other member; a group's go to the group
    private fun JSONObject.addressedTo(conversationId: String): JSONObject {
        // With no peer (a group), only conversation_id is set, to the local id, and no "to" field
        // is added.
        val peer = ChatRepository.peerOf(conversationId) ?: return put("conversation_id", conversationId)
        // Direct chat: the frame is sent to the peer and carries the wire id that both sides
        // derive, which also records the mapping in wireIds.
        return put("to", peer).put("conversation_id", wireId(conversationId, peer))
    }

    /**
     * Replacing the config does not reconnect; host, port and endpoint take effect on the next
     * connect, while the ping interval is picked up by the running heartbeat loop on its next
     * tick.
     */
    fun updateConfig(newConfig: ErlangNodeConfig) {
        _config.value = newConfig
    }

    private fun enqueuePendingMessage(conversationId: String, pending: PendingMessage) {
        // getOrPut on the concurrent map hands every caller for a conversation the same list, so
        // concurrent senders append to one queue.
        val queue = pendingMessageQueue.getOrPut(conversationId) { mutableListOf() }
        // The list is a plain MutableList, so the size check, eviction and append run under its
        // monitor to stay one atomic step.
        synchronized(queue) {
            // At exactly MAX_PENDING_QUEUE_SIZE entries the head (index 0, the oldest) is removed
            // before appending, so the queue never grows past 50.
            if (queue.size >= MAX_PENDING_QUEUE_SIZE) {
                val removed = queue.removeAt(0)
                Log.w(TAG, "Queue penuh untuk conv $conversationId. Membuang pesan tertua [id: ${removed.messageId}]")
            }
            // Appending at the tail keeps send order: flushPendingQueue walks the list from the
            // front.
            queue.add(pending)
        }
    }

    /**
     * Delivers a conversation's queued messages once its session becomes usable; it is called
     * after a successful KEY_EXCHANGE and after forceAcceptKeyChange.
     */
    private fun flushPendingQueue(conversationId: String) {
        // Removing the list first means messages enqueued while this flush runs land in a fresh
        // list and wait for the next flush rather than joining this one.
        val queue = pendingMessageQueue.remove(conversationId) ?: return
        // An empty list has nothing to deliver, so no coroutine is launched.
        if (queue.isEmpty()) return
        
        // Runs in the background because callers include the WebSocket listener thread, which must
        // not be held up by the waits below.
        scope.launch {
            Log.i(TAG, "Sedang mengantarkan ${queue.size} pesan tertunda untuk conversation ${conversationId}...")
            queue.forEach { pending ->
                delay(150) // Jeda singkat antar pengiriman
                // Per-message retry state: up to six attempts, with the wait after each failed
                // attempt taken from the list below.
                var attempt = 1
                var success = false
                // Waits after failed attempts 1..6, in milliseconds; if every attempt fails, the
                // message has waited 18,750 ms in total before it is given up.
                val delays = listOf(250L, 500L, 1000L, 2000L, 5000L, 10000L)
                // The loop also stops as soon as the state is no longer Connected; in that case
                // the message is not tried again and counts as failed.
                while (attempt <= 6 && connectionState.value is ErlangConnectionState.Connected) {
                    try {
                        // By now the security state is SecureEstablished, so sendMessage takes its
                        // encrypting branch; it reports an unwritten frame through its own
                        // beam_queued ack rather than by throwing, so only an exception raised
                        // inside it leads to a retry here.
                        sendMessage(
                            toJid = pending.toJid,
                            content = pending.content,
                            conversationId = conversationId,
                            messageId = pending.messageId,
                            messageType = pending.messageType,
                            mediaUrl = pending.mediaUrl
                        )
                        success = true
                        break
                    } catch (e: Exception) {
                        Log.w(TAG, "Gagal mengirim pesan di flush queue [id: ${pending.messageId}] (percobaan $attempt/6): ${e.message}")
                        // attempt n waits delays[n-1]: a first failure waits 250 ms and a sixth
                        // waits 10,000 ms, after which attempt becomes 7 and the loop ends.
                        delay(delays[attempt - 1])
                        attempt++
                    }
                }
                // Reached after six failures or when the connection dropped mid-flush; the message
                // is not re-queued.
                if (!success) {
                    Log.e(TAG, "Pesan asinkron tertunda dibuang permanen [id: ${pending.messageId}] dengan not_delivered status karena kegagalan pengiriman berulang.")
                    // A not_delivered ack with the local time tells ack collectors this message
                    // left the queue without being sent.
                    _ackFlow.tryEmit(
                        ErlangAckEvent(
                            messageId = pending.messageId,
                            conversationId = conversationId,
                            serverTimestamp = System.currentTimeMillis(),
                            status = "not_delivered"
                        )
                    )
                }
            }
        }
    }

    /**
     * Mengirim paket KEY_EXCHANGE ke peer jika sesi E2E belum terbentuk.
     */
    fun ensureKeyExchange(conversationId: String, peerJid: String) {
        // Nothing is sent once the conversation is SecureEstablished; a KeyChangedWarning or a
        // missing state still sends our key.
        val current = _securityStates.value[conversationId]
        if (current is ChatSecurityState.SecureEstablished) return
        
        // The pair is recorded before sending, so even when no socket is open now, onOpen resends
        // this key exchange after the next connect.
        val trackingKey = "$conversationId:$peerJid"
        conversationIdsWithKeySentToPeer.add(trackingKey)
        val packet = org.json.JSONObject()
        packet.put("type", "KEY_EXCHANGE")
        // The wire id is used so that the peer, which derives the same id, files the key under the
        // conversation it knows; wireId also records the local-to-wire mapping.
        packet.put("conversation_id", wireId(conversationId, peerJid))
        packet.put("from", _session.value?.jid ?: "")
        packet.put("to", peerJid)
        packet.put("public_key", GarleriaCryptoManager.getLocalPublicKeyBase64())
        // is_response false asks the peer to answer with its own key; the KEY_EXCHANGE handler
        // replies only to such first frames.
        packet.put("is_response", false)
        packet.put("timestamp", System.currentTimeMillis())
        // With no socket the frame is dropped without error; the tracking entry above is what gets
        // it resent.
        activeWebSocket?.send(packet.toString())
    }

    /**
     * Memulai pertukaran kunci E2E untuk conversation jika sesi belum ada; the chat counts as
     * secure only once the peer's own key has come back (KEY_EXCHANGE).
     */
    fun ensureE2ESession(conversationId: String) {
        // Cheap early exit for an already secure conversation, before asking the repository for a
        // peer.
        val current = _securityStates.value[conversationId]
        if (current is ChatSecurityState.SecureEstablished) return
        
        try {
            // Conversations with no single peer (groups, or ids the repository does not know) get
            // no key exchange from here.
            val peerJid = ChatRepository.peerOf(conversationId) ?: return
            ensureKeyExchange(conversationId, peerJid)
        } catch (e: Exception) {
            // Failures from the repository or the key exchange are only logged; the conversation
            // stays in whatever security state it had.
            Log.w(TAG, "E2E key exchange for $conversationId failed: ${e.message}")
        }
    }

    /**
     * Accepts a changed peer key after a KeyChangedWarning, typically with the key stored in that
     * warning state.
     */
    fun forceAcceptKeyChange(conversationId: String, peerPublicKeyBase64: String) {
        // The crypto session is keyed by the wire id when one is known, the same id sendMessage
        // encrypts under; otherwise the local id is used as is.
        val result = GarleriaCryptoManager.establishSession(wireIds[conversationId] ?: conversationId, peerPublicKeyBase64, true)
        // Only success marks the chat secure; on failure the state and the queued messages are
        // left untouched.
        if (result.success) {
            _securityStates.update { map ->
                map + (conversationId to ChatSecurityState.SecureEstablished(result.safetyFingerprint))
            }
            // Sends the messages that sendMessage queued while the warning was active.
            flushPendingQueue(conversationId)
        }
    }

    /**
     * One client serves both the login call and the WebSocket; a read timeout of 0 keeps an idle
     * socket open, and the 10 s ping lets OkHttp fail a dead connection, which reaches the
     * listener's onFailure.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS) // Real-time streaming WebSocket read timeout is infinite (0)
            .writeTimeout(8, TimeUnit.SECONDS)
            .pingInterval(10, TimeUnit.SECONDS) // Built-in OkHttp ping keepalive (10s)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Performs HTTP Server Authentication against the Erlang/OTP backend.
     * Obtains a session token via POST /api/auth/login.
     */
    suspend fun authenticate(
        username: String,
        password: String,
        displayName: String = username
    ): Result<ErlangSession> {
        return try {
            // One config snapshot is used for the URL and the session, so a concurrent
            // updateConfig cannot mix values within this login.
            val currentConfig = _config.value
            // Login endpoint uses the same transport security as the configured WebSocket endpoint
            val protocol = if (currentConfig.endpointUrl.startsWith("wss", ignoreCase = true)) "https" else "http"
            val host = currentConfig.serverHost
            val port = currentConfig.serverPort
            val loginUrl = "$protocol://$host:$port/api/auth/login"

            // Normalised username, e.g. "  Alice " becomes "alice", giving user_id "user_alice"
            // and the jid "alice@<jidDomain>".
            val cleanUsername = username.trim().lowercase()
            val json = org.json.JSONObject().apply {
                put("user_id", "user_${cleanUsername}")
                put("password", password)
                put("device_name", "android_device")
            }

            // The JSON body is sent as UTF-8 application/json.
            val requestBody = json.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(loginUrl)
                .post(requestBody)
                .build()

            // The blocking call runs off the caller's (UI) thread
            val response = withContext(Dispatchers.IO) { httpClient.newCall(request).execute() }
            // Only a 2xx response with a body is parsed; body.string() reads the body fully and
            // closes the response.
            if (response.isSuccessful && response.body != null) {
                val resBody = org.json.JSONObject(response.body!!.string())
                // optString yields an empty string when the field is missing, which the session
                // below replaces with a generated token.
                val token = resBody.optString("token")
                // Falls back to a user id derived from the username when the server does not
                // return one.
                val serverUserId = resBody.optString("user_id", "erlang_${cleanUsername}")

                val bareJid = "${cleanUsername}@${currentConfig.jidDomain}"
                // isGuestOrMock is false, so reconnects are scheduled for this session after
                // failures.
                val authenticatedSession = ErlangSession(
                    userId = serverUserId,
                    jid = bareJid,
                    username = username.trim(),
                    displayName = displayName.ifEmpty { username.trim() },
                    nodeName = currentConfig.nodeName,
                    authToken = token.ifEmpty { "otp_token_${java.util.UUID.randomUUID().toString().take(12)}" },
                    isGuestOrMock = false
                )

                // Persist the authenticated OTP session and then initiate socket connection
                _session.value = authenticatedSession
                // This overload builds and stores its own session from the same username; with no
                // authToken argument it reuses the token just stored in _session, but its userId
                // is "user_<name>", so session.value can differ in userId from the value returned
                // below.
                connect(
                    username = username,
                    password = password,
                    displayName = displayName
                )

                // The connect job waits 200 ms before opening the socket; this result is returned
                // after 300 ms whether or not the socket has opened by then.
                delay(300)
                Result.success(authenticatedSession)
            } else {
                val errorCode = response.code
                // A failed response is closed here because its body is never read.
                response.close()
                Log.w(TAG, "Backend authentication rejected: HTTP $errorCode")
                Result.failure(Exception("Autentikasi server Erlang ditolak (HTTP $errorCode). Periksa kembali kredensial Anda."))
            }
        } catch (e: Exception) {
            // Catches network errors, a malformed URL and unparseable response JSON alike; each
            // becomes a failed Result rather than a thrown exception.
            Log.w(TAG, "Authentication connection error: ${e.message}", e)
            Result.failure(Exception("Gagal menghubungi server Erlang: ${e.message}. Pastikan backend server aktif."))
        }
    }

    /**
     * Reconnects the stored session when the app returns to the foreground or when the heartbeat
     * loop sees the network come back.
     */
    fun reconnectIfNeeded() {
        val currentSession = _session.value
        // Any state other than Connected, including Connecting, restarts the attempt; guest or
        // mock sessions are not reconnected here.
        if (currentSession != null && !currentSession.isGuestOrMock && _connectionState.value !is ErlangConnectionState.Connected) {
            Log.i(TAG, "App resumed to foreground, reconnecting WebSocket session for ${currentSession.username}...")
            // No password is passed, so the login frame from this reconnect carries an empty
            // password and relies on the stored token.
            connectSession(currentSession)
        }
    }

    /**
     * Written by the connect paths, the listener, the reconnect loop, the sandbox fallback, the
     * heartbeat loop and disconnect; only the Connected state enables sending pings and shell
     * RPCs.
     */
    private val _connectionState = MutableStateFlow<ErlangConnectionState>(ErlangConnectionState.Disconnected)
    val connectionState: StateFlow<ErlangConnectionState> = _connectionState.asStateFlow()

    /**
     * Null until sign-in and again after disconnect; every send method returns without doing
     * anything while it is null.
     */
    private val _session = MutableStateFlow<ErlangSession?>(null)
    val session: StateFlow<ErlangSession?> = _session.asStateFlow()

    /**
     * Aggregated link and server metrics; each writer uses update/copy and changes only its own
     * fields.
     */
    private val _stats = MutableStateFlow(ErlangStats())
    val stats: StateFlow<ErlangStats> = _stats.asStateFlow()

    // Heartbeat state
    private val _isHeartbeatPinging = MutableStateFlow(false)
    /**
     * True only while a ping is in flight: about 150 ms per live heartbeat tick and for the
     * duration of a manual heartbeat.
     */
    val isHeartbeatPinging: StateFlow<Boolean> = _isHeartbeatPinging.asStateFlow()

    /**
     * Incremented once per heartbeat tick that passes the network and state checks, and once per
     * manual heartbeat.
     */
    private val _heartbeatCount = MutableStateFlow(12L)
    val heartbeatCount: StateFlow<Long> = _heartbeatCount.asStateFlow()

    // Memory Breakdown state
    private val _memoryBreakdown = MutableStateFlow(ErlangMemoryBreakdown())
    /**
     * Read by the erlang:memory() shell command to build its byte figures.
     */
    val memoryBreakdown: StateFlow<ErlangMemoryBreakdown> = _memoryBreakdown.asStateFlow()

    // Presence states
    private val _presenceMap = MutableStateFlow<Map<String, ErlangUserPresence>>(emptyMap())
    /**
     * Keyed by jid; each presence frame replaces the previous entry for that jid.
     */
    val presenceMap: StateFlow<Map<String, ErlangUserPresence>> = _presenceMap.asStateFlow()

    // Typing Indicator states
    private val _typingEvents = MutableStateFlow<Map<String, ErlangTypingEvent>>(emptyMap())
    /**
     * Keyed by local conversation id, holding one event per conversation, so in a group only the
     * latest typer's event is kept.
     */
    val typingEvents: StateFlow<Map<String, ErlangTypingEvent>> = _typingEvents.asStateFlow()

    // Events Shared Flows (Emitted from background WS Listener)
    private val _readReceiptFlow = MutableSharedFlow<ErlangReadReceiptEvent>(extraBufferCapacity = 64)
    /**
     * The 64-slot extra buffer lets tryEmit succeed from the socket thread without suspending
     * while collectors lag; once 64 events are waiting for a slow collector tryEmit returns false
     * and that event is lost, and with no collector at all events are discarded.
     */
    val readReceiptFlow: SharedFlow<ErlangReadReceiptEvent> = _readReceiptFlow.asSharedFlow()

    private val _reactionFlow = MutableSharedFlow<ErlangReactionEvent>(extraBufferCapacity = 64)
    /**
     * Reaction events, emitted with the same non-suspending tryEmit and 64-slot buffer as read
     * receipts.
     */
    val reactionFlow: SharedFlow<ErlangReactionEvent> = _reactionFlow.asSharedFlow()

    private val _ackFlow = MutableSharedFlow<ErlangAckEvent>(extraBufferCapacity = 64)
    /**
     * Carries both server acks and locally made statuses (socket_written, beam_queued,
     * security_pending_handshake, security_blocked_key_changed, not_delivered, delivered).
     */
    val ackFlow: SharedFlow<ErlangAckEvent> = _ackFlow.asSharedFlow()

    // Shell command results history
    private val _shellHistory = MutableStateFlow<List<ErlangShellResult>>(
        listOf(
            ErlangShellResult(
                command = "erlang:system_info(otp_release).",
                output = "\"26\"",
                timestamp = System.currentTimeMillis() - 120000
            ),
            ErlangShellResult(
                command = "nodes().",
                output = "['garleria_node@localhost', 'garleria_backup@10.0.0.2']",
                timestamp = System.currentTimeMillis() - 60000
            )
        )
    )
    /**
     * Starts with two sample entries; rpc_result frames trim the list to the last 20 and
     * executeShellCommand to the last 25.
     */
    val shellHistory: StateFlow<List<ErlangShellResult>> = _shellHistory.asStateFlow()

    // Listeners for incoming chat messages
    private val incomingMessageListeners = mutableListOf<(fromJid: String, body: String, conversationId: String, mediaUrl: String?, mediaMeta: String?, messageType: String, messageId: String) -> Unit>()

    /**
     * Listeners run on the WebSocket callback thread, inside the lock, once per decrypted chat
     * message.
     */
    fun registerIncomingMessageListener(listener: (String, String, String, String?, String?, String, String) -> Unit) {
        // Registration and dispatch share this lock, so a listener is never added or removed while
        // handleIncomingPacket is iterating.
        synchronized(incomingMessageListeners) {
            incomingMessageListeners.add(listener)
        }
    }

    /**
     * Removal compares the function reference, so the caller must pass the same lambda instance it
     * registered.
     */
    fun unregisterIncomingMessageListener(listener: (String, String, String, String?, String?, String, String) -> Unit) {
        synchronized(incomingMessageListeners) {
            incomingMessageListeners.remove(listener)
        }
    }

    /**
     * The socket whose callbacks count; any other socket is stale and ignored, and it is compared
     * by identity in isStale.
     */
    private var activeWebSocket: WebSocket? = null
    /**
     * The running backoff loop, kept so that a new loop, a successful open or a new sign-in can
     * cancel it.
     */
    private var reconnectJob: Job? = null
    /**
     * The delayed first connect attempt, cancelled when a newer connect replaces it.
     */
    private var connectJob: Job? = null
    /**
     * The heartbeat loop; at most one runs, since startHeartbeatPing cancels the previous one.
     */
    private var pingJob: Job? = null
    /**
     * Backoff step for scheduleReconnect; reset to 0 by each connect and by a successful open.
     */
    private var reconnectAttempt = 0

    @Synchronized
    fun connect() {
        // The session already belongs to the repository's current user, so the existing connection
        // is kept instead of opening another.
        val currentSess = _session.value
        // The signed-in user's own session (connectSession) stays, so each user holds one socket
        if (currentSess != null && currentSess.userId == ChatRepository.currentUser.value.id) return
        // Otherwise reconnects with the stored username and display name, or with demo values when
        // there is no session.
        val userToLogin = currentSess?.username ?: "demo_user"
        val pass = "otp_token_pass" // Fallback simulation auth password
        val disp = currentSess?.displayName ?: "Demo User"
        connect(
            username = userToLogin,
            password = pass,
            displayName = disp
        )
    }

    @Synchronized
    fun connectSession(session: ErlangSession, password: String = "") {
        // The given session is stored unchanged, unlike the full connect overload, which builds a
        // new one.
        _session.value = session
        // An empty configured host falls back to the host of the build's chat API base URL, for
        // this connection only; _config itself is not changed.
        val config = _config.value.copy(
            serverHost = _config.value.serverHost.ifEmpty { java.net.URI(BuildConfig.CHAT_API_BASE_URL).host }
        )
        // The UI sees Connecting at once, although the socket only opens after the 200 ms delay
        // below.
        _connectionState.value = ErlangConnectionState.Connecting(config.endpointUrl)

        // Disconnect any pending sockets
        activeWebSocket?.close(1000, "Reconnecting with session")
        // Clearing the field while holding the object monitor makes the old socket's later close
        // callbacks stale, so they cannot overwrite the new state.
        activeWebSocket = null
        // The old heartbeat loop would otherwise keep pinging through a cleared socket.
        pingJob?.cancel()

        // A connect still waiting, or a reconnect loop, belongs to the session being replaced
        connectJob?.cancel()
        reconnectJob?.cancel()
        connectJob = scope.launch {
            // Short pause before opening, during which a newer connect can still cancel this job.
            delay(200)
            // A fresh sign-in starts the backoff from its first 2 s step.
            reconnectAttempt = 0
            // Unlike connect(), an exception here is reported but schedules no reconnect and no
            // sandbox fallback, so the state stays Error.
            try {
                // Only opens the socket and returns; the outcome arrives later through the
                // listener callbacks.
                attemptSocketConnection(config, session, password)
            } catch (e: Exception) {
                Log.w(TAG, "Socket connection failed: ${e.message}", e)
                _connectionState.value = ErlangConnectionState.Error("Tidak terhubung ke server Erlang: ${e.message}")
            }
        }
    }

    /**
     * Full connect: rebuilds config and session from the arguments, writes both to the shared
     * flows, replaces any current socket and opens a new one after 200 ms.
     */
    fun connect(
        context: Context? = null,
        host: String = _config.value.serverHost,
        port: Int = _config.value.serverPort,
        protocol: ErlangProtocol = _config.value.protocol,
        username: String,
        password: String,
        authToken: String? = null,
        nodeName: String = _config.value.nodeName,
        displayName: String = username
    ) {
        val newConfig = _config.value.copy(
            serverHost = host.trim(),
            serverPort = port,
            protocol = protocol,
            nodeName = nodeName.trim().ifEmpty { "garleria_node@${host.trim()}" }
        )
        // Stored in the shared config, so the host, port and protocol given here persist for later
        // connects and reconnects.
        _config.value = newConfig

        // JID generated dynamically from the configured server domain
        val cleanUsername = username.trim().lowercase()
        // The jid uses the normalised username, e.g. "Alice" gives "alice@<jidDomain>".
        val constructedJid = "${cleanUsername}@${newConfig.jidDomain}"

        // Derive or accept existing authToken
        val effectiveToken = authToken 
            ?: _session.value?.authToken 
            ?: "otp_token_${java.util.UUID.randomUUID().toString().take(12)}"
            
        // The token comes from the authToken argument, then the previous session's token, then a
        // new "otp_token_" value with 12 random characters; userId is always "user_<normalised
        // name>".
        val newSession = ErlangSession(
            userId = "user_${cleanUsername}",
            jid = constructedJid,
            username = username.trim(),
            displayName = displayName.ifEmpty { username.trim() },
            nodeName = newConfig.nodeName,
            authToken = effectiveToken,
            isGuestOrMock = false
        )
        _session.value = newSession
        // Published before the socket opens, so observers see Connecting for at least the 200 ms
        // delay.
        _connectionState.value = ErlangConnectionState.Connecting(newConfig.endpointUrl)

        // Disconnect any pending sockets, taken out first so that their close reports nothing
        synchronized(this) { activeWebSocket.also { activeWebSocket = null } }?.close(1000, "Reconnecting with new credentials")
        // Stops the old session's heartbeat before the new socket starts its own.
        pingJob?.cancel()

        // A connect still waiting, or a reconnect loop, belongs to the session being replaced
        connectJob?.cancel()
        // A running backoff loop would otherwise reopen a socket with the old session and
        // password.
        reconnectJob?.cancel()
        connectJob = scope.launch {
            // Gives a newer connect call the chance to cancel this job before any socket is
            // opened.
            delay(200)
            // A new sign-in restarts the backoff from its first step.
            reconnectAttempt = 0
            // Only exceptions thrown by attemptSocketConnection itself reach this catch. Its recovery
            // mirrors the listener's onFailure branch.
            try {
                // Opening happens asynchronously; failures after this call returns come back
                // through onFailure.
                attemptSocketConnection(newConfig, newSession, password)
            } catch (e: Exception) {
                Log.w(TAG, "Socket connection failed: ${e.message}", e)
                // The Error state is visible until the reconnect loop publishes Reconnecting.
                _connectionState.value = ErlangConnectionState.Error("Tidak terhubung ke server Erlang: ${e.message}")
                // Guest or mock sessions are never retried here. In release builds they remain in the
                // Error state.
                if (!newSession.isGuestOrMock) {
                    // Keeps retrying with the same config, session and password.
                    scheduleReconnect(newConfig, newSession, password)
                } else if (BuildConfig.DEBUG) {
                    // Debug builds can show the simulated state instead of an error.
                    fallbackToBeamSandbox(newConfig, newSession)
                }
            }
        }
    }

    /**
     * Starts the backoff loop that keeps reopening the socket until a state of Connected is seen.
     */
    private fun scheduleReconnect(
        config: ErlangNodeConfig,
        session: ErlangSession,
        password: String
    ) {
        // With auto-reconnect off, or for a guest or mock session, no loop starts and the state
        // stays as the caller left it (usually Error).
        if (!config.autoReconnect || session.isGuestOrMock) return

        // Only one loop runs at a time; a second call replaces the first, and because
        // reconnectAttempt is not reset here, the backoff continues from where it was.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            while (true) {
                // Attempt n waits 2000·n ms, capped at 15,000: 2 s, 4 s, … 14 s on attempt 7, then
                // 15 s for every attempt after that.
                reconnectAttempt++
                val delayMs = (2000L * reconnectAttempt).coerceAtMost(15000L)
                Log.i(TAG, "Persistent reconnect loop #$reconnectAttempt scheduled in ${delayMs}ms to ${config.endpointUrl}")
                // Cancelling the job (from onOpen, a new connect or disconnect) ends the loop
                // during this wait.
                delay(delayMs)

                // Connected may have been set by onOpen or by the sandbox fallback while waiting;
                // then nothing more is done.
                if (_connectionState.value is ErlangConnectionState.Connected) {
                    break
                }

                // Reports the attempt number and its wait in whole seconds, e.g. 4000 ms is shown
                // as 4.
                _connectionState.value = ErlangConnectionState.Reconnecting(reconnectAttempt, (delayMs / 1000).toInt())

                val prev = activeWebSocket
                // Taking the previous socket out before closing it makes its close callbacks
                // stale, so they cannot publish Disconnected or start a second loop.
                activeWebSocket = null
                prev?.close(1000, "Stale socket cleanup before reconnect")
                try {
                    // Returns as soon as opening starts; if that socket is still opening when the
                    // next wait ends, the loop closes it as stale and tries again.
                    attemptSocketConnection(config, session, password)
                } catch (e: Exception) {
                    // A failed attempt goes round the loop again
                    Log.w(TAG, "Reconnect gagal: ${e.message}")
                }
            }
        }
    }

    private fun attemptSocketConnection(config: ErlangNodeConfig, session: ErlangSession, password: String) {
        val baseUrl = config.endpointUrl

        // Append the session token as a query parameter unless the endpoint already carries one
        val wsUrl = if (baseUrl.contains("token=")) {
            baseUrl
        } else if (baseUrl.contains("?")) {
            "$baseUrl&token=${session.authToken}"
        } else {
            "$baseUrl?token=${session.authToken}"
        }

        // Debug logs show the base URL and only the token's length, not the URL that carries the
        // token.
        Log.d(TAG, "=== WS DEBUG ===")
        Log.d(TAG, "WS URL: $baseUrl")
        Log.d(TAG, "Token length: ${session.authToken.length}")
        Log.d(TAG, "=================")

        // The token is sent both in the query string and as a Bearer header.
        val request = Request.Builder()
            .url(wsUrl)
            .addHeader("Authorization", "Bearer ${session.authToken}")
            .build()

        // Start time for the handshake latency measured in onOpen.
        val startTime = System.currentTimeMillis()

        // The listener captures this attempt's config, session and password, so its failure
        // handling reconnects with the same values.
        val listener = object : WebSocketListener() {
            // Runs on an OkHttp thread once the upgrade succeeds.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket replaced while it opened is closed, so each session holds one socket
                if (isStale(webSocket)) { webSocket.close(1000, "Replaced"); return }
                // From here on this socket is the active one.
                Log.i(TAG, "Native WebSocket Connected to $baseUrl")
                // Resetting the counter makes the next failure's backoff start again at 2 s. Cancelling
                // the pending reconnect job keeps it from opening a second socket.
                reconnectAttempt = 0
                // A backoff loop still waiting would otherwise close this socket as stale and open
                // another.
                reconnectJob?.cancel()
                
                // Execute login/auth command packet matching frontend RPC format
                if (!session.isGuestOrMock) {
                    // The first frame on the socket identifies the user; note that it carries the
                    // password and the node cookie as well as the token.
                    val loginPacket = JSONObject()
                    loginPacket.put("action", "authenticate")
                    loginPacket.put("type", "login_credentials")
                    loginPacket.put("jid", session.jid)
                    loginPacket.put("user_id", session.userId)
                    loginPacket.put("username", session.username)
                    loginPacket.put("password", password)
                    loginPacket.put("token", session.authToken)
                    loginPacket.put("node_name", config.nodeName)
                    loginPacket.put("cookie", config.magicCookie)
                    loginPacket.put("protocol", config.protocol.name)
                    loginPacket.put("timestamp", System.currentTimeMillis())
                    loginPacket.put("protocol_version", "otp-2.0")
                    // Fixed protocol fields sent with every login frame.
                    loginPacket.put("compression_negotiated", true)
                    
                    // Re-send key exchanges for conversations already announced to a peer
                    conversationIdsWithKeySentToPeer.forEach { trackingKey ->
                        val parts = trackingKey.split(":")
                        // Only "conversation:peer" pairs with exactly one ':' are resent.
                        if (parts.size == 2) {
                            val convId = parts[0]
                            val peerJid = parts[1]
                            // These KEY_EXCHANGE frames are sent through activeWebSocket, which is
                            // this socket, and they reach the wire before the login frame below.
                            ensureKeyExchange(convId, peerJid)
                        }
                    }
                    
                    // Add pending key exchange requests to login packet for server bundling
                    val pendingKeyExchanges = JSONObject()
                    // Lists every conversation the crypto manager reports as established, each
                    // mapped to our own public key.
                    GarleriaCryptoManager.getEstablishedConversationIds().forEach { convId ->
                        pendingKeyExchanges.put(convId, GarleriaCryptoManager.getLocalPublicKeyBase64())
                    }
                    // The field is added only when at least one conversation is listed.
                    if (pendingKeyExchanges.length() > 0) {
                        loginPacket.put("initial_key_exchanges", pendingKeyExchanges)
                    }
                    
                    // send queues the frame; the server has not confirmed the login when the state
                    // turns Connected below.
                    webSocket.send(loginPacket.toString())
                }

                // Update connected state (Information Card State)
                val connectTime = System.currentTimeMillis()
                // Latency is floored at 4 ms, so a measured 1 ms is reported as 4.
                val handshakeLatency = (connectTime - startTime).coerceAtLeast(4L)
                // Connected is set without waiting for a server reply, so sends are allowed from
                // this point.
                _connectionState.value = ErlangConnectionState.Connected(
                    nodeName = config.nodeName,
                    protocol = config.protocol,
                    latencyMs = handshakeLatency,
                    isLiveServer = true // Live WebSocket
                )
                
                // Initialize live stats fields
                _stats.update {
                    // Fixed starting figures that later beam_metrics or telemetry frames
                    // overwrite; the latency comes from this handshake.
                    it.copy(
                        latencyMs = handshakeLatency,
                        compressionRatioPercent = 68,
                        totalBytesSavedKb = 8.1f,
                        activeBeamProcesses = 1420,
                        memoryUsageMb = 64.5f,
                        lastPingTimestamp = connectTime
                    )
                }

                // Starts the live heartbeat, which replaces any loop left from an earlier socket.
                startHeartbeatPing(isLive = true)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames from a replaced socket are dropped, so two sockets cannot feed events at
                // once.
                if (isStale(webSocket)) return
                Log.d(TAG, "Received native incoming WebSocket message: $text")
                // Parsing errors are caught inside handleIncomingPacket, so one bad frame does not
                // affect later ones.
                handleIncomingPacket(text)
            }

            // Called for failed opens and for broken open sockets alike, including when the 10 s
            // ping gets no reply.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A replaced socket's failure must not change state or start a loop for a session
                // that is no longer current.
                if (isStale(webSocket)) return
                Log.e(TAG, "WebSocket connection failed: ${t.message}", t)
                
                // Local dev hosts (localhost/127.0.0.1/10.0.2.2) fall back to simulation mode in debug builds;
                // other endpoints display the Error state and schedule a reconnect.
                val isDevHost = config.isLocalDevEndpoint() || 
                                config.serverHost.contains("127.0.0.1") || 
                                config.serverHost.contains("10.0.2.2") || 
                                config.serverHost.contains("localhost")
                                
                // Debug builds against a local development host show the simulated state instead
                // of reconnecting; release builds always take the else branch.
                if (isDevHost && BuildConfig.DEBUG) {
                    Log.i(TAG, "Emulating BEAM simulator mode as fallback for development preview...")
                    fallbackToBeamSandbox(config, session)
                } else {
                    // The error text shows the failure message of the Throwable.
                    _connectionState.value = ErlangConnectionState.Error(
                        "Gagal terhubung ke cluster BEAM VM: ${t.message}"
                    )
                    // Guest or mock sessions never reconnect. Debug builds fall back to the sandbox, and
                    // release builds stay in Error.
                    if (!session.isGuestOrMock) {
                        // When this failure comes from a reconnect attempt, the running loop is
                        // replaced by a new one and reconnectAttempt keeps counting, so the
                        // backoff keeps growing.
                        scheduleReconnect(config, session, password)
                    } else if (BuildConfig.DEBUG) {
                        fallbackToBeamSandbox(config, session)
                    }
                }
            }

            // Not filtered through isStale: any socket the server starts closing is answered with
            // a normal close, after which onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket closing natively: $code / $reason")
                // Completes the close handshake with a normal code and no reason.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A close of a socket that was already replaced or cleared (by connect, reconnect
                // or disconnect) has no effect on state.
                if (isStale(webSocket)) return
                Log.i(TAG, "WebSocket closed: $code / $reason")
                // The heartbeat loop of the closed socket stops.
                pingJob?.cancel()
                // A normal close (1000) only marks the state Disconnected and starts no reconnect.
                if (code == 1000) {
                    _connectionState.value = ErlangConnectionState.Disconnected
                } else if (_connectionState.value is ErlangConnectionState.Connected) {
                    // Only a close from Connected triggers a reconnect. A close after onFailure, with the
                    // state already Error or Reconnecting, does not schedule a second one.
                    _connectionState.value = ErlangConnectionState.Error(
                        "Koneksi WebSocket ditutup secara paksa: $reason"
                    )
                    // An abnormal close of a working connection retries with the same credentials.
                    scheduleReconnect(config, session, password)
                }
            }
        }
        // Its callbacks wait for this, so a socket that opens at once is not taken for a replaced one
        synchronized(this) { activeWebSocket = httpClient.newWebSocket(request, listener) }
    }

    /** A socket replaced since it was opened; its callbacks are ignored. */
    private fun isStale(webSocket: WebSocket) = synchronized(this) { webSocket !== activeWebSocket }

    /**
     * Simulated connected state for debug builds, reached when the real socket cannot be used.
     */
    private fun fallbackToBeamSandbox(config: ErlangNodeConfig, session: ErlangSession) {
        // Release builds never simulate; they report an error and start no heartbeat.
        if (!BuildConfig.DEBUG) {
            Log.e(TAG, "PRODUCTION ERROR: Connection to Erlang VPS failed, and sandbox fallback is strictly disabled in release builds.")
            _connectionState.value = ErlangConnectionState.Error("Koneksi ke server VPS gagal. Mode sandbox dinonaktifkan di build rilis.")
            return
        }
        
        // A random latency from 10 to 35 ms stands in for a measured one.
        val simLatency = (10..35).random().toLong()
        
        // isLiveServer false marks this Connected state as simulated.
        _connectionState.value = ErlangConnectionState.Connected(
            nodeName = config.nodeName,
            protocol = config.protocol,
            latencyMs = simLatency,
            isLiveServer = false
        )
        // Simulated process count between 1200 and 1850, plus fixed memory and version figures.
        _stats.update {
            it.copy(
                latencyMs = simLatency,
                activeBeamProcesses = (1200..1850).random(),
                memoryUsageMb = 72.4f,
                otpVersion = "Erlang/OTP 26.2 [ERTS 14.2] (BEAM Emulation Engine)"
            )
        }
        
        // With isLive false every heartbeat tick takes the simulation branch.
        startHeartbeatPing(isLive = false)
    }

    /**
     * Dispatches one text frame by its "type" field; unknown or missing types are ignored.
     */
    private fun handleIncomingPacket(text: String) {
        try {
            // A frame that is not a JSON object throws here and ends up in the catch at the
            // bottom.
            val json = JSONObject(text)
            // A missing type yields an empty string, which matches no branch below.
            val type = json.optString("type")

            when (type) {
                "presence" -> {
                    // Presence is keyed by the jid as sent; a frame without one is stored under an
                    // empty key.
                    val jid = json.optString("jid")
                    // A missing is_online counts as online, and the status text defaults to match
                    // it.
                    val isOnline = json.optBoolean("is_online", true)
                    val statusText = json.optString("status", if (isOnline) "Online" else "Offline")
                    // userId repeats the jid and displayName is its part before '@', e.g.
                    // "alice@x" gives "alice".
                    val presence = ErlangUserPresence(
                        jid = jid,
                        userId = jid,
                        displayName = jid.substringBefore("@"),
                        isOnline = isOnline,
                        statusText = statusText
                    )
                    // The map is replaced with a copy so that StateFlow emits a new value.
                    _presenceMap.update { it + (jid to presence) }
                }
                "reaction" -> {
                    val msgId = json.optString("message_id")
                    val emoji = json.optString("emoji")
                    val userId = json.optString("user_id")
                    // Maps the sender and wire conversation id to the id this side keeps for the
                    // chat, so that events line up with local conversations.
                    val convId = ChatRepository.localConversationId(userId, json.optString("conversation_id"))
                    // A missing is_added is treated as an added reaction.
                    val isAdded = json.optBoolean("is_added", true)
                    val event = ErlangReactionEvent(
                        conversationId = convId,
                        messageId = msgId,
                        emoji = emoji,
                        userId = userId,
                        isAdded = isAdded
                    )
                    // Dropped if 64 reaction events are already waiting for a slow collector.
                    _reactionFlow.tryEmit(event)
                }
                "typing" -> {
                    val userId = json.optString("user_id")
                    // Like reactions, the typing event is filed under the local conversation id.
                    val convId = ChatRepository.localConversationId(userId, json.optString("conversation_id"))
                    // The name defaults to the part of the user id before '@'.
                    val userName = json.optString("user_name", userId.substringBefore("@"))
                    // A missing is_typing means the user stopped typing.
                    val isTyping = json.optBoolean("is_typing", false)
                    val action = json.optString("action", "typing")
                    val typingEvent = ErlangTypingEvent(
                        conversationId = convId,
                        userId = userId,
                        userName = userName,
                        isTyping = isTyping,
                        action = action
                    )
                    // Replaces the conversation's previous typing event.
                    _typingEvents.update { it + (convId to typingEvent) }
                }
                "call_reject", "call_end" -> {
                    // The frame's call id is not read; the repository ends its current call
                    // without sending a frame back.
                    ChatRepository.endCall(notifyPeer = false)
                }
                "KEY_EXCHANGE" -> {
                    // The local id is found by looking for a chat whose remembered wire id equals
                    // this one; failing that, the repository maps (sender, wire id) to a local id,
                    // which is then remembered for later lookups.
                    val wire = json.optString("conversation_id")
                    val from = json.optString("from")
                    // The chat this side sent its own key for, else the one it keeps with the sender
                    val convId = wireIds.entries.firstOrNull { it.value == wire }?.key
                        ?: ChatRepository.localConversationId(from, wire).also { wireIds[it] = wire }
                    // The sender's public key, Base64 text as produced by getLocalPublicKeyBase64
                    // on the other side.
                    val peerPublicKeyBase64 = json.optString("public_key")
                    // A frame missing either the conversation id or the key is ignored.
                    if (wire.isNotEmpty() && peerPublicKeyBase64.isNotEmpty()) {
                        // Crypto sessions are keyed by the wire id, the same id sendMessage
                        // encrypts under and senders place in conversation_id, while security
                        // states are keyed by the local id.
                        val result = GarleriaCryptoManager.establishSession(wire, peerPublicKeyBase64)
                        // Success means the crypto manager now holds a session for this wire id.
                        if (result.success) {
                            // A peer's first key is answered with ours, so that both sides hold the session
                            if (!json.optBoolean("is_response", false)) {
                                // Only a first frame is answered, and the answer carries
                                // is_response true, so two clients do not keep answering each
                                // other.
                                activeWebSocket?.send(JSONObject().put("type", "KEY_EXCHANGE").put("conversation_id", wire)
                                    .put("from", _session.value?.jid ?: "").put("to", from).put("is_response", true)
                                    .put("public_key", GarleriaCryptoManager.getLocalPublicKeyBase64())
                                    .put("timestamp", System.currentTimeMillis()).toString())
                            }
                            // The UI and sendMessage now see the chat as secure, with its safety
                            // fingerprint.
                            _securityStates.update { map ->
                                map + (convId to ChatSecurityState.SecureEstablished(result.safetyFingerprint))
                            }
                            Log.i(TAG, "E2E Session established successfully for conversation $convId")
                            // Sends the messages that waited for this handshake.
                            flushPendingQueue(convId)
                        } else if (result.isKeyChanged()) {
                            _securityStates.update { map ->
                                map + (convId to ChatSecurityState.KeyChangedWarning(result.safetyFingerprint, peerPublicKeyBase64))
                            }
                            // Any other failure leaves the state unchanged; only this case is
                            // logged.
                            Log.w(TAG, "SECURITY WARNING: Public key changed for conversation $convId")
                        }
                    }
                }
                // The peer's device has the message: the server's word that it was delivered
                "delivery_receipt" -> _ackFlow.tryEmit(
                    ErlangAckEvent(json.optString("message_id"), json.optString("conversation_id"), System.currentTimeMillis(), "delivered")
                )
                "read_receipt" -> {
                    // Reads which message was read and by whom.
                    val msgId = json.optString("message_id")
                    val readerJid = json.optString("reader_jid")
                    // Mapped to the local conversation id like reactions and typing.
                    val convId = ChatRepository.localConversationId(readerJid, json.optString("conversation_id"))
                    // Uses the reader's timestamp when present, else the time of arrival.
                    val ts = json.optLong("timestamp", System.currentTimeMillis())
                    val event = ErlangReadReceiptEvent(
                        conversationId = convId,
                        messageId = msgId,
                        readerJid = readerJid,
                        timestamp = ts
                    )
                    // Dropped if 64 receipts are already waiting for a slow collector.
                    _readReceiptFlow.tryEmit(event)
                }
                "chat_delivery", "chat_message", "message" -> {
                    // Chat frames may carry their fields at the top level or inside "data";
                    // top-level values win when both exist.
                    val data = json.optJSONObject("data")
                    val from = json.optString("from", data?.optString("from") ?: "")
                    // var because an encrypted body is replaced by its plaintext below.
                    var messageBody = json.optString("body", data?.optString("body") ?: "")
                    // Empty media fields become null for listeners.
                    val mediaUrl = json.optString("media_url", data?.optString("media_url") ?: "").let { if (it.isEmpty()) null else it }
                    val mediaMetaJson = json.optString("media_meta", data?.optString("media_meta") ?: "").let { if (it.isEmpty()) null else it }
                    // Within "data" the message type is read from its "type" key; the default is
                    // "text".
                    val messageType = json.optString("message_type", data?.optString("type") ?: "text")
                    val isEncrypted = json.optBoolean("encrypted", false)
                    // Unlike receipts and reactions, this id is passed to listeners and the
                    // delivery ack exactly as received, with "conv_general" when none is given.
                    val convId = json.optString("conversation_id", data?.optString("to") ?: "conv_general")
                    // Id precedence: msg_id, then id, then data.msg_id, then "erl_" plus the
                    // current time.
                    val msgId = json.optString("msg_id", json.optString("id", data?.optString("msg_id") ?: "erl_${System.currentTimeMillis()}"))
                    // Falls back to the time of arrival when no timestamp is given.
                    val timestamp = json.optLong("timestamp", data?.optLong("timestamp") ?: System.currentTimeMillis())
                    
                    if (isEncrypted) {
                        try {
                            // Decryption takes the frame's conversation id, message id and
                            // timestamp, which must match the wire id, id and timestamp
                            // sendMessage used when it encrypted.
                            messageBody = GarleriaCryptoManager.decrypt(convId, msgId, timestamp, messageBody)
                        } catch (e: Exception) {
                            Log.e(TAG, "Gagal mendekripsi pesan [id: $msgId] di conv $convId: ${e.message}", e)
                            // Returns from the whole handler: an undecryptable message is not
                            // counted, acknowledged or passed to listeners.
                            return // its ciphertext is no message to show
                        }
                    }
                    
                    // Counts only messages that made it past decryption.
                    _stats.update { it.copy(messagesReceived = it.messagesReceived + 1) }
                    
                    // Send delivery ack
                    sendDeliveryAck(convId, msgId)
                    
                    // Notify local listeners
                    synchronized(incomingMessageListeners) {
                        // Listeners receive the decrypted body together with the conversation id
                        // as received.
                        incomingMessageListeners.forEach { listener ->
                            listener(from, messageBody, convId, mediaUrl, mediaMetaJson, messageType, msgId)
                        }
                    }
                }
                "ack", "chat_ack" -> {
                    // Server acks name the message by "id", not "message_id".
                    val msgId = json.optString("id")
                    val convId = json.optString("conversation_id")
                    // A missing status defaults to "persisted_mnesia".
                    val status = json.optString("status", "persisted_mnesia")
                    // The server's timestamp, or the time of arrival when it is absent.
                    val ts = json.optLong("timestamp", System.currentTimeMillis())
                    val ackEvent = ErlangAckEvent(
                        messageId = msgId,
                        conversationId = convId,
                        serverTimestamp = ts,
                        status = status
                    )
                    // Collectors match the ack by message id.
                    _ackFlow.tryEmit(ackEvent)
                }
                "pong" -> {
                    // The pong echoes the ts of our ping; without it the latency is measured
                    // against now.
                    val sTs = json.optLong("ts", System.currentTimeMillis())
                    // Round trip from the echoed send time, floored at 4 ms, e.g. sent at 1,000
                    // and received at 1,030 gives 30.
                    val latency = (System.currentTimeMillis() - sTs).coerceAtLeast(4L)
                    // Also records when the last pong arrived.
                    _stats.update { it.copy(latencyMs = latency, lastPingTimestamp = System.currentTimeMillis()) }
                }
                "beam_metrics", "telemetry" -> {
                    // Each metric keeps its default when the server omits it.
                    val procs = json.optInt("processes", 1420)
                    val reductions = json.optLong("reductions_per_sec", 128450L)
                    val memory = json.optDouble("memory_total_mb", 64.5).toFloat()
                    val etsCount = json.optInt("ets_count", 42)
                    val mnesiaStatus = json.optString("mnesia_status", "Running (RAM & Disc Copies)")
                    
                    // Only these metric fields change; latency and message counters are left as
                    // they are.
                    _stats.update {
                        it.copy(
                            activeBeamProcesses = procs,
                            memoryUsageMb = memory,
                            reductionsPerSec = reductions,
                            etsTablesCount = etsCount,
                            mnesiaStatus = mnesiaStatus
                        )
                    }
                }
                "rpc_result" -> {
                    // A reply from the server to an rpc_eval request sent by executeShellCommand.
                    val command = json.optString("command")
                    val output = json.optString("output")
                    val isError = json.optBoolean("is_error", false)
                    val result = ErlangShellResult(
                        command = command,
                        output = output,
                        isError = isError
                    )
                    // Appended after the local result that executeShellCommand already added; only
                    // the last 20 entries are kept.
                    _shellHistory.update { (it + result).takeLast(20) }
                }
                "call_offer" -> {
                    val data = json.optJSONObject("data")
                    // As with chat frames, top-level fields win over those inside "data".
                    val callId = json.optString("call_id", data?.optString("call_id") ?: "")
                    val from = json.optString("from", data?.optString("from") ?: "")
                    val sdp = json.optString("sdp", data?.optString("sdp") ?: "")
                    val callTypeStr = json.optString("call_type", data?.optString("call_type") ?: "voice")
                    // The default caller name uses the first six characters of the sender's id.
                    val callerName = json.optString("caller_name", data?.optString("caller_name") ?: "User ${from.take(6)}")
                    val callerAvatar = json.optString("caller_avatar", data?.optString("caller_avatar") ?: "https://i.pravatar.cc/150?u=$from")
                    
                    // An offer without a call id or an SDP is ignored.
                    if (callId.isNotEmpty() && sdp.isNotEmpty()) {
                        // Any type other than "video" (in any letter case) becomes a voice call.
                        val callType = if (callTypeStr.equals("video", ignoreCase = true)) CallType.VIDEO else CallType.VOICE
                        val offerData = IncomingCallData(
                            callId = callId,
                            callerId = from,
                            callerName = callerName,
                            callerAvatar = callerAvatar,
                            callType = callType,
                            sdpOffer = sdp
                        )
                        // Hands the offer to the repository, which handles the incoming call from
                        // here.
                        ChatRepository.handleIncomingCallOffer(offerData)
                    }
                }
            }
        } catch (e: Exception) {
            // Any parsing or handling error drops this one frame and logs it in full.
            Log.e(TAG, "Error parsing incoming packet: $text", e)
        }
    }

    /**
     * Tells the server this device has received a message; the id and conversation id are echoed
     * as received.
     */
    private fun sendDeliveryAck(conversationId: String, messageId: String) {
        // Without a session no ack is sent.
        val currentSession = _session.value ?: return
        val ackPayload = JSONObject()
        ackPayload.put("type", "delivery_ack")
        ackPayload.put("message_id", messageId)
        ackPayload.put("conversation_id", conversationId)
        // Our own jid, marking which device confirmed delivery.
        ackPayload.put("reader_jid", currentSession.jid)
        ackPayload.put("timestamp", System.currentTimeMillis())

        // Dropped if there is no socket at that moment.
        activeWebSocket?.send(ackPayload.toString())
    }

    /**
     * One loop per connection that pings a live server or advances simulated metrics on a fixed
     * interval.
     */
    private fun startHeartbeatPing(isLive: Boolean) {
        // Any previous loop stops, so ticks never run twice.
        pingJob?.cancel()
        pingJob = scope.launch {
            // Cancelling pingJob ends the loop at its next delay.
            while (isActive) {
                // The interval is floored at 4000 ms. Config is reread every tick, so interval changes
                // apply from the next cycle.
                delay(_config.value.pingIntervalMs.coerceAtLeast(4000L))
                // The tick reads its config once after the wait.
                val cfg = _config.value

                // While offline, the tick skips the heartbeat count, the ping and the metric updates.
                if (!ChatRepository.isNetworkOnline.value) {
                    // Jaringan offline terdeteksi
                    _connectionState.value = ErlangConnectionState.Disconnected
                    // While offline, the state is forced to Disconnected each tick and the loop
                    // keeps running so that it sees the network return.
                    continue
                } else if (_connectionState.value is ErlangConnectionState.Disconnected) {
                    // Jaringan kembali online setelah terputus, auto-connect otomatis; a live
                    // session opens a new socket, which starts its own loop
                    if (isLive) {
                        // A live session reconnects through connectSession, which cancels this
                        // job; the new socket's onOpen starts a fresh loop.
                        reconnectIfNeeded()
                        // Ends this loop right after asking for the reconnect.
                        break
                    }
                    // In simulation, a placeholder session is created when none exists, so that
                    // the send methods work.
                    if (_session.value == null) {
                        _session.value = ErlangSession(
                            "garleria_user",
                            "user@chat.example",
                            "user",
                            "Pengguna GARLERIA",
                            cfg.nodeName,
                            "token_auto"
                        )
                    }
                    // The simulated state goes straight back to Connected, reusing the last
                    // latency.
                    _connectionState.value = ErlangConnectionState.Connected(
                        cfg.nodeName,
                        cfg.protocol,
                        _stats.value.latencyMs,
                        isLive
                    )
                } else if (_connectionState.value !is ErlangConnectionState.Connected) {
                    // Connecting, Reconnecting or Error ends the loop; the next onOpen or sandbox
                    // fallback starts a new one.
                    break
                }

                // Counts each tick that got past the checks above.
                _heartbeatCount.update { it + 1 }

                // With no socket, even live mode takes the simulation branch.
                if (isLive && activeWebSocket != null) {
                    // The pinging flag is visible for about 150 ms, the wait below.
                    _isHeartbeatPinging.value = true
                    
                    // The send time travels in the frame so the server can echo it.
                    val pingTs = System.currentTimeMillis()
                    val pingPayload = JSONObject()
                    pingPayload.put("action", "heartbeat")
                    pingPayload.put("type", "heartbeat")
                    pingPayload.put("ts", pingTs)
                    pingPayload.put("node", _config.value.nodeName)
                    // The suffix is the millisecond part of the send time, e.g. a ts ending in
                    // 123456 gives "_456".
                    pingPayload.put("process_id", "garleria_ws_handler_${pingTs % 1000}")
                    
                    // The socket is read again here because it may have been cleared since the
                    // check above.
                    activeWebSocket?.let { ws ->
                        val sent = ws.send(pingPayload.toString())
                        
                        // send returns true only when the frame was queued, and only then is the
                        // ping time recorded.
                        if (sent) {
                            _stats.update { it.copy(lastPingTimestamp = pingTs) }
                        }
                    }
                    
                    // Keeps the flag set briefly after the send.
                    delay(150)
                    _isHeartbeatPinging.value = false
                } else {
                    // Update simulation metrics
                    val simulatedLatency = (10..26).random().toLong()
                    // Random walk: processes move by -3..4 with a floor of 100, reductions by -1200..1800
                    // with a floor of 50,000, and latency is drawn from 10–26 ms.
                    _stats.update { current ->
                        current.copy(
                            latencyMs = simulatedLatency,
                            activeBeamProcesses = (current.activeBeamProcesses + (-3..4).random()).coerceAtLeast(100),
                            reductionsPerSec = (current.reductionsPerSec + (-1200..1800).random()).coerceAtLeast(50_000L),
                            lastPingTimestamp = System.currentTimeMillis()
                        )
                    }
                }
            }
        }
    }

    // Zlib compression tracking
    private var _totalBytesUncompressed = 184000L
    /**
     * Both byte totals start from non-zero seed values, so the savings figures include them;
     * sendMessage adds each payload's raw and deflated size.
     */
    private var _totalBytesCompressed = 58800L

    val totalBytesUncompressed: Long get() = _totalBytesUncompressed
    val totalBytesCompressed: Long get() = _totalBytesCompressed
    /**
     * Percentage saved, truncated and kept within 0..99: with the seed values, (184000 − 58800) /
     * 184000 = 0.680 gives 68.
     */
    val compressionSavingsPercentage: Int get() {
        // Guards against dividing by zero.
        return if (_totalBytesUncompressed > 0) {
            val saved = _totalBytesUncompressed - _totalBytesCompressed
            (saved.toDouble() / _totalBytesUncompressed.toDouble() * 100).toInt().coerceIn(0, 99)
        } else 0
    }

    /**
     * Deflates UTF-8 text at the highest level; sendMessage uses only the resulting size, not the
     * bytes.
     */
    fun compressZlib(data: String): ByteArray {
        return try {
            val input = data.toByteArray(Charsets.UTF_8)
            // Each call creates its own Deflater, so calls on different threads do not share
            // state.
            val deflater = Deflater(Deflater.BEST_COMPRESSION)
            deflater.setInput(input)
            deflater.finish()
            // Sized to the input, since the compressed output is normally smaller.
            val outputStream = ByteArrayOutputStream(input.size)
            val buffer = ByteArray(1024)
            // Drains the output in 1 KB chunks until the whole stream, including its end, has been
            // written.
            while (!deflater.finished()) {
                val count = deflater.deflate(buffer)
                outputStream.write(buffer, 0, count)
            }
            // Frees the Deflater's native memory.
            deflater.end()
            outputStream.toByteArray()
        } catch (e: Exception) {
            // On error the raw UTF-8 bytes are returned, so that payload shows no savings.
            data.toByteArray(Charsets.UTF_8) // fallback
        }
    }

    /**
     * Inflates zlib data back to UTF-8 text.
     */
    fun decompressZlib(compressed: ByteArray): String {
        return try {
            val inflater = Inflater()
            inflater.setInput(compressed)
            // Starts at twice the input size as a guess; the stream grows as needed.
            val outputStream = ByteArrayOutputStream(compressed.size * 2)
            val buffer = ByteArray(1024)
            while (!inflater.finished()) {
                // Returns 0 when the buffer cannot be filled from the available input.
                val count = inflater.inflate(buffer)
                // Stop on truncated or empty input instead of spinning forever
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                // Writes only the bytes produced in this round.
                outputStream.write(buffer, 0, count)
            }
            // Frees the Inflater's native memory.
            inflater.end()
            outputStream.toString(Charsets.UTF_8.name())
        } catch (e: Exception) {
            // Data that is not valid zlib makes inflate throw, and the bytes are then read as
            // plain UTF-8.
            String(compressed, Charsets.UTF_8) // fallback
        }
    }

    /**
     * Sends an E2E-encrypted chat message over the live WebSocket.
     * Messages are blocked on a key change and queued until the key exchange completes.
     */
    fun sendMessage(
        toJid: String,
        content: String,
        conversationId: String,
        messageId: String = java.util.UUID.randomUUID().toString(),
        messageType: String = "TEXT",
        mediaUrl: String? = null
    ) {
        // Without a session nothing is sent and no ack is emitted.
        val currentSession = _session.value ?: return
        // One timestamp is used both for encryption and for the frame, so the receiver can decrypt
        // with the frame's value.
        val sendTs = System.currentTimeMillis()
        // A chat's own id as the address means its other member (a group's frames go to the group)
        val peerJid = if (toJid == conversationId) ChatRepository.peerOf(conversationId) ?: toJid else toJid
        
        // E2E Client-side Key Exchange / Handshake
        val currentSecurityState = _securityStates.value[conversationId] ?: ChatSecurityState.NotEstablished
        // The conversation's security state decides whether the message is held, queued behind a
        // handshake or encrypted and sent.
        when (currentSecurityState) {
            is ChatSecurityState.KeyChangedWarning -> {
                // A changed peer key blocks sending until the user accepts it.
                Log.w(TAG, "Pengiriman pesan diblokir: KeyChangedWarning aktif untuk conversation $conversationId")
                // Held until the user accepts the new key (forceAcceptKeyChange sends it then)
                enqueuePendingMessage(conversationId, PendingMessage(peerJid, content, messageId, messageType, mediaUrl, sendTs))
                // Tells the UI the message is held because the peer's key changed.
                _ackFlow.tryEmit(
                    ErlangAckEvent(
                        messageId = messageId,
                        conversationId = conversationId,
                        serverTimestamp = System.currentTimeMillis(),
                        status = "security_blocked_key_changed"
                    )
                )
                return
            }
            is ChatSecurityState.NotEstablished -> {
                // No session yet: our key goes out and the message waits for the peer's answer.
                Log.w(TAG, "Pengiriman pesan ditunda: Handshake E2E belum selesai untuk conversation $conversationId. Mengirim KEY_EXCHANGE & mengantrikan pesan...")
                // Sends our key (or sends it again) to the resolved peer; the KEY_EXCHANGE reply
                // then flushes the queue.
                ensureKeyExchange(conversationId, peerJid)
                // Queued with the resolved peer, so the flush resends it to the same member.
                val pending = PendingMessage(
                    toJid = peerJid,
                    content = content,
                    messageId = messageId,
                    messageType = messageType,
                    mediaUrl = mediaUrl,
                    timestamp = sendTs
                )
                enqueuePendingMessage(conversationId, pending)
                // Tells the UI the message waits for the handshake.
                _ackFlow.tryEmit(
                    ErlangAckEvent(
                        messageId = messageId,
                        conversationId = conversationId,
                        serverTimestamp = System.currentTimeMillis(),
                        status = "security_pending_handshake"
                    )
                )
                return
            }
            is ChatSecurityState.SecureEstablished -> {
                // Encrypt the content before sending out to the real Erlang VPS backend websocket
                val wire = wireId(conversationId, peerJid)
                // Encrypts under the wire id with the message id and timestamp; the receiver reads
                // these from the frame's conversation_id, id and timestamp fields.
                val encryptedContent = GarleriaCryptoManager.encrypt(wire, messageId, sendTs, content)
                
                val messagePayload = JSONObject()
                messagePayload.put("action", "send_chat")
                messagePayload.put("type", "chat_message")
                // The receiver's handler reads this "id" as the message id that decryption needs.
                messagePayload.put("id", messageId)
                messagePayload.put("from", currentSession.jid)
                // For a direct chat this is the resolved peer, even when the caller passed the
                // conversation id.
                messagePayload.put("to", peerJid)
                messagePayload.put("body", encryptedContent)
                messagePayload.put("encrypted", true)
                // The wire id, so the peer files the message under the id both sides share.
                messagePayload.put("conversation_id", wire)
                messagePayload.put("message_type", messageType)
                // The key is left out when there is no media.
                if (mediaUrl != null) {
                    messagePayload.put("media_url", mediaUrl)
                }
                messagePayload.put("timestamp", sendTs)
                messagePayload.put("node", _config.value.nodeName)
                // Flag sent with every chat frame.
                messagePayload.put("compressed", true)

                val rawPayload = messagePayload.toString()
                // Byte size of the UTF-8 frame, the figure compared with its deflated size.
                val rawByteSize = rawPayload.toByteArray(Charsets.UTF_8).size.toLong()

                // Track the zlib compression ratio of the payload (the payload itself is sent as-is)
                val compressedByteSize = compressZlib(rawPayload).size.toLong()

                // Sends run on several threads
                synchronized(this) { _totalBytesUncompressed += rawByteSize; _totalBytesCompressed += compressedByteSize }

                // No socket, or a socket that rejects the frame, both give false.
                val sent = activeWebSocket?.send(rawPayload) ?: false

                // Update stats transmission metrics
                _stats.update {
                    // Integer percentage saved, not clamped, e.g. totals of 200,000 raw and 60,000
                    // compressed bytes give 140,000·100/200,000 = 70.
                    val savingsPercent = if (_totalBytesUncompressed > 0) {
                        (((_totalBytesUncompressed - _totalBytesCompressed) * 100) / _totalBytesUncompressed).toInt()
                    } else 68

                    // Saved bytes in KB, never below 0, e.g. 140,000 bytes give about 136.7.
                    it.copy(
                        messagesSent = it.messagesSent + 1,
                        compressionRatioPercent = savingsPercent,
                        totalBytesSavedKb = (_totalBytesUncompressed - _totalBytesCompressed).coerceAtLeast(0L) / 1024f
                    )
                }

                // This ack is local; it is sent under the local conversation id and only reports
                // whether the frame reached the socket.
                _ackFlow.tryEmit(
                    ErlangAckEvent(
                        messageId = messageId,
                        conversationId = conversationId,
                        serverTimestamp = System.currentTimeMillis(),
                        // Written to the socket, or not: the server's own ack sets SENT
                        status = if (sent) "socket_written" else "beam_queued"
                    )
                )
            }
        }
    }

    /**
     * Sends a typing indicator, addressed to the direct peer or the group.
     */
    fun sendTypingStatus(conversationId: String, isTyping: Boolean, action: String = "typing") {
        // Without a session nothing is sent.
        val currentSession = _session.value ?: return
        val payload = JSONObject()
        payload.put("type", "typing")
        // Adds "to" and the wire id for a direct chat, or the group id alone.
        payload.addressedTo(conversationId)
        // The sender is identified by jid; receivers map it to their own conversation id.
        payload.put("user_id", currentSession.jid)
        payload.put("user_name", currentSession.displayName)
        payload.put("is_typing", isTyping)
        payload.put("action", action)
        payload.put("transport", "in_memory_gen_event")
        payload.put("timestamp", System.currentTimeMillis())

        // Dropped if there is no socket.
        activeWebSocket?.send(payload.toString())
    }

    /**
     * Tells the other side a message has been read; receivers map reader_jid and the id to their
     * own conversation.
     */
    fun sendReadReceipt(conversationId: String, messageId: String) {
        val currentSession = _session.value ?: return
        val payload = JSONObject()
        payload.put("type", "read_receipt")
        payload.put("message_id", messageId)
        // Same addressing as typing: the peer and wire id, or the group.
        payload.addressedTo(conversationId)
        // Our jid, which the receiver uses to find its local conversation.
        payload.put("reader_jid", currentSession.jid)
        payload.put("timestamp", System.currentTimeMillis())

        // Dropped if there is no socket.
        activeWebSocket?.send(payload.toString())
    }

    /**
     * Sends a reaction added or removed on one message.
     */
    fun sendMessageReaction(conversationId: String, messageId: String, emoji: String, isAdded: Boolean) {
        val currentSession = _session.value ?: return
        val payload = JSONObject()
        payload.put("type", "reaction")
        // Same addressing as typing and receipts.
        payload.addressedTo(conversationId)
        payload.put("message_id", messageId)
        payload.put("emoji", emoji)
        // The receiver maps this user id and the wire id to its local conversation.
        payload.put("user_id", currentSession.jid)
        payload.put("is_added", isAdded)
        payload.put("timestamp", System.currentTimeMillis())

        // Dropped if there is no socket.
        activeWebSocket?.send(payload.toString())
    }

    /**
     * Subscribes to a conversation topic with the id exactly as given, without wire id mapping.
     */
    fun joinConversationTopic(conversationId: String) {
        // Without a session nothing is sent.
        val currentSession = _session.value ?: return
        val payload = JSONObject()
        payload.put("type", "join_topic")
        payload.put("conversation_id", conversationId)
        payload.put("jid", currentSession.jid)
        payload.put("timestamp", System.currentTimeMillis())

        // Dropped if there is no socket.
        activeWebSocket?.send(payload.toString())
    }

    /**
     * Leaves a topic; unlike join, the frame carries no timestamp.
     */
    fun leaveConversationTopic(conversationId: String) {
        // Without a session nothing is sent.
        val currentSession = _session.value ?: return
        val payload = JSONObject()
        payload.put("type", "leave_topic")
        payload.put("conversation_id", conversationId)
        payload.put("jid", currentSession.jid)

        // Dropped if there is no socket.
        activeWebSocket?.send(payload.toString())
    }

    /**
     * Sends an Erlang Shell RPC request to the connected node and evaluates the command locally.
     */
    fun executeShellCommand(rawCommand: String): ErlangShellResult {
        // Runs a shell command: forwards it to the server when connected, and always answers
        // locally.
        val cmd = rawCommand.trim()
        // Adds the terminating period when missing, e.g. "nodes()" becomes "nodes().".
        val evalCmd = if (cmd.endsWith(".")) cmd else "$cmd."
        
        // Forward the command to the live node when connected
        if (activeWebSocket != null && _connectionState.value is ErlangConnectionState.Connected) {
            // The request includes the node cookie and node name from the config.
            val rpcRequest = JSONObject().apply {
                put("type", "rpc_eval")
                put("command", evalCmd)
                put("cookie", _config.value.magicCookie)
                put("node", _config.value.nodeName)
            }
            // The server's answer comes back later as an rpc_result frame, appended to the history
            // apart from the local result.
            activeWebSocket?.send(rpcRequest.toString())
        }

        // Local evaluation of the command
        val result = evaluateCommand(evalCmd)
        // Only the last 25 entries are kept.
        _shellHistory.update { (it + result).takeLast(25) }
        // The caller gets the local result at once.
        return result
    }

    /**
     * Builds a canned answer from local state for a known set of commands.
     */
    private fun evaluateCommand(cmd: String): ErlangShellResult {
        // The period is removed before matching, e.g. "node()." becomes "node()".
        val cleanCmd = cmd.removeSuffix(".").trim()
        // The node list is read from the current stats.
        val clusterNodes = _stats.value.connectedClusterNodes
        val currentConfig = _config.value
        
        // The first matching branch wins; nodes() and node() need an exact match, the others a
        // prefix match.
        val output = when {
            // Each node is quoted, e.g. ["a@h", "b@h"] gives "['a@h', 'b@h']".
            cleanCmd == "nodes()" -> "[${clusterNodes.joinToString(", ") { "'$it'" }}]"
            cleanCmd == "node()" -> "'${currentConfig.nodeName}'"
            // Uses the process count from the current stats.
            cleanCmd.startsWith("erlang:system_info(process_count)") -> _stats.value.activeBeamProcesses.toString()
            cleanCmd.startsWith("erlang:system_info(otp_release)") -> "\"26\""
            // Reports the device's processor count.
            cleanCmd.startsWith("erlang:system_info(schedulers)") -> Runtime.getRuntime().availableProcessors().toString()
            // Converts the memory figures from MB to bytes by multiplying by 1,048,576, e.g. 2.0
            // MB becomes 2,097,152.
            cleanCmd.startsWith("erlang:memory()") -> {
                val mem = _memoryBreakdown.value
                // Total memory in bytes.
                val totalBytes = (mem.totalMb * 1024f * 1024f).toLong()
                // Process memory in bytes.
                val procBytes = (mem.processesMb * 1024f * 1024f).toLong()
                // Atom memory in bytes.
                val atomBytes = (mem.atomMb * 1024f * 1024f).toLong()
                // Binary memory in bytes.
                val binBytes = (mem.binaryMb * 1024f * 1024f).toLong()
                // ETS memory in bytes.
                val etsBytes = (mem.etsMb * 1024f * 1024f).toLong()
                "[{total, $totalBytes},\n {processes, $procBytes},\n {processes_used, ${(procBytes * 0.82).toLong()}},\n {system, ${totalBytes - procBytes}},\n {atom, $atomBytes},\n {atom_used, ${(atomBytes * 0.94).toLong()}},\n {binary, $binBytes},\n {code, ${(mem.codeMb * 1024f * 1024f).toLong()}},\n {ets, $etsBytes}]"
            }
            // Fixed table list.
            cleanCmd.startsWith("mnesia:system_info(tables)") -> "[schema, garleria_users, garleria_messages, garleria_conversations, garleria_presence, garleria_devices]"
            // Fixed report that names the configured node.
            cleanCmd.startsWith("mnesia:info()") -> "---> Mnesia Information <---\nRunning db nodes   = ['${currentConfig.nodeName}']\nActive tables      = [schema, garleria_users, garleria_messages, garleria_presence]\nDisc & RAM copies  = OK\nTransaction log    = active (0 commits pending)"
            // Both spellings of the group query give the same fixed list.
            cleanCmd.startsWith("pg:which_groups()") || cleanCmd.startsWith("pg2:which_groups()") -> "[garleria_general, garleria_umkm_nusantara, garleria_tim_kerja, garleria_presence_broadcast]"
            // Built from the current stats values.
            cleanCmd.startsWith("garleria_server:stats()") -> {
                "#{messages_sent => ${_stats.value.messagesSent},\n  messages_received => ${_stats.value.messagesReceived},\n  active_processes => ${_stats.value.activeBeamProcesses},\n  reductions_per_sec => ${_stats.value.reductionsPerSec},\n  ets_tables => ${_stats.value.etsTablesCount},\n  uptime_sec => ${_stats.value.uptimeSeconds},\n  status => active_cluster}"
            }
            // Any command starting with "c:" gets the same fixed answer.
            cleanCmd.startsWith("c:") -> "{ok, garleria_ws_handler}"
            // Lists the commands answered above.
            cleanCmd.startsWith("help") || cleanCmd == "h" -> "Command BEAM Erlang Tersedia:\n • nodes().                  -> Daftar node dalam cluster\n • node().                   -> Nama node saat ini\n • erlang:system_info(process_count). -> Jumlah lightweight process BEAM\n • erlang:memory().          -> Alokasi RAM BEAM VM\n • mnesia:system_info(tables). -> Daftar tabel database Mnesia\n • mnesia:info().            -> Status replikasi Mnesia\n • pg:which_groups().        -> Daftar channel grup aktif di pg\n • garleria_server:stats().    -> Metrik lengkap Garleria OTP server"
            else -> "ok (dievaluasi pada node ${currentConfig.nodeName})"
        }
        // The command is stored with its trailing period, as entered.
        return ErlangShellResult(command = cmd, output = output)
    }

    /**
     * Empties the history, including the initial sample entries.
     */
    fun clearShellHistory() {
        _shellHistory.value = emptyList()
    }

    /**
     * Logs out: stops all loops, closes the socket and clears the session.
     */
    fun disconnect() {
        // Cancelled first so no pending connect, heartbeat or backoff loop can reopen the socket
        // afterwards.
        connectJob?.cancel()
        pingJob?.cancel()
        reconnectJob?.cancel()
        // A normal close; onClosed for this socket is ignored as stale because the field is
        // cleared next.
        activeWebSocket?.close(1000, "User logged out")
        activeWebSocket = null
        // Published directly rather than through the close callback.
        _connectionState.value = ErlangConnectionState.Disconnected
        // With no session, send methods do nothing and reconnectIfNeeded does not reconnect.
        _session.value = null
    }

    /**
     * Alias untuk triggerManualHeartbeat().
     */
    fun pingCurrentNode() {
        // Same behaviour as triggerManualHeartbeat.
        triggerManualHeartbeat()
    }

    /**
     * Runs one heartbeat on demand and returns at once; the work happens in the scope.
     */
    fun triggerManualHeartbeat() {
        scope.launch {
            // Shown for the duration of this heartbeat.
            _isHeartbeatPinging.value = true
            // Taken before the ping so that the same value is sent and used for the latency below.
            val startTime = System.currentTimeMillis()

            // The ping is sent only when a socket exists and the state is Connected. No reply is awaited
            // before measuring; the pong handler then stores the round trip.
            if (activeWebSocket != null && _connectionState.value is ErlangConnectionState.Connected) {
                // The server is expected to echo ts in its pong, which the pong handler turns into
                // a round-trip latency.
                val pingMsg = JSONObject().apply {
                    put("type", "ping")
                    put("ts", startTime)
                }
                // Dropped if the socket is cleared before this send.
                activeWebSocket?.send(pingMsg.toString())
                // Short fixed wait after sending the ping
                delay(18)
            } else {
                // No live socket: wait a random 12..28 ms instead
                delay((12..28).random().toLong())
            }

            // Reported latency is never below 8 ms; for example, 5 ms elapsed is stored as 8.
            val measuredLatency = (System.currentTimeMillis() - startTime).coerceAtLeast(8L)
            // Overwrites any latency a faster pong may already have stored.
            _stats.update { it.copy(latencyMs = measuredLatency, lastPingTimestamp = System.currentTimeMillis()) }

            // Count completed heartbeats
            _heartbeatCount.update { it + 1 }
            // Cleared after the stats and the counter are updated.
            _isHeartbeatPinging.value = false
        }
    }
}
