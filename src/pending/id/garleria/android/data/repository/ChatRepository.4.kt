package id.garleria.android.data.repository

import android.content.Context
import android.util.Log
import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.model.AppThemeMode
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.User
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.webrtc.WebRTCAudioManager
import id.garleria.android.data.webrtc.WebRTCManager
import id.garleria.android.ui.theme.BatikOpacity
import id.garleria.android.ui.theme.BatikPalette
import id.garleria.android.ui.theme.BatikWallpaperConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import org.webrtc.PeerConnection

/**
 * In-memory repository for all chat activity.
 * 
 * Provides state flows to manage:
 * - Current user
 * - List of app users (online/offline status)
 * - Conversations
 * - Message history
 * - WebRTC call states
 */
object ChatRepository {
    
    fun initialize(context: Context) {
        appContext = context.applicationContext
        
        try {
            val prefs = context.getSharedPreferences("garleria_prefs", Context.MODE_PRIVATE)
            val themeStr = prefs.getString("app_theme_mode", AppThemeMode.SYSTEM.name)
            if (themeStr != null) {
                // An unknown stored name makes valueOf throw, and the catch below then leaves the
                // theme and the batik config at their defaults, because the batik loading is
                // skipped too.
                _themeMode.value = AppThemeMode.valueOf(themeStr)
            }
            
            // Load saved batik wallpaper configurations
            val savedPaletteStr = prefs.getString("batik_palette", BatikPalette.SOGAN_KLASIK.name)
            val savedOpacityStr = prefs.getString("batik_opacity", BatikOpacity.SEIMBANG.name)
            val savedEnabled = prefs.getBoolean("batik_enabled", true)
            
            // Each field falls back to its own default on its own, so one bad stored name does not
            // reset the other two.
            _batikWallpaperConfig.value = BatikWallpaperConfig(
                paletteMode = runCatching { BatikPalette.valueOf(savedPaletteStr ?: BatikPalette.SOGAN_KLASIK.name) }
                    .getOrDefault(BatikPalette.SOGAN_KLASIK),
                opacityLevel = runCatching { BatikOpacity.valueOf(savedOpacityStr ?: BatikOpacity.SEIMBANG.name) }
                    .getOrDefault(BatikOpacity.SEIMBANG),
                enabled = savedEnabled
            )
        } catch (e: Exception) {
            // Ignore preference loading error
        }

        try {
            // Listen for incoming messages from the Erlang backend
            ErlangBackendManager.registerIncomingMessageListener { senderId, text, target, mediaUrl, mediaMeta, mediaType ->
                // Play the incoming notification sound for all received messages
                appContext?.let { ctx ->
                    GarleriaSoundPlayer.playSignatureSound(ctx)
                }

                val targetTypeStr = mediaType?.lowercase()
                val msgType = when (targetTypeStr) {
                    "image" -> id.garleria.android.data.model.MessageType.IMAGE
                    "video" -> id.garleria.android.data.model.MessageType.VIDEO
                    "file" -> id.garleria.android.data.model.MessageType.FILE
                    "voice" -> id.garleria.android.data.model.MessageType.VOICE
                    else -> MessageType.TEXT
                }

                // The display name is the part before "@", so "budi@host" gives "budi". An id with
                // no "@" is used whole.
                val senderName = senderId.substringBefore("@")
                val myId = _currentUser.value.id
                // A blank, "chat" or "default" target means a direct message. It is filed under
                // the 1-on-1 id built from both user ids, so both sides land in the same
                // conversation.
                val effectiveTarget = if (target.isBlank() || target == "chat" || target == "default") {
                    generate1On1ConversationId(myId, senderId)
                } else {
                    target
                }

                val message = Message(
                    id = "erl_${System.currentTimeMillis()}",
                    conversationId = effectiveTarget,
                    senderId = senderId,
                    senderName = senderName,
                    text = text,
                    type = msgType,
                    fileUrl = mediaUrl?.takeIf { it.isNotEmpty() },
                    fileName = mediaMeta?.takeIf { it.isNotEmpty() },
                    status = MessageStatus.DELIVERED,
                    timestampMs = System.currentTimeMillis()
                )

                // Append the message to its conversation
                _messagesByConversation.update { currentMap ->
                    val list = currentMap[effectiveTarget] ?: emptyList()
                    // update may run this lambda more than once under contention, so it only
                    // builds a new map and never mutates the old one.
                    currentMap + (effectiveTarget to (list + message))
                }

                // Update conversation last message metadata
                _conversations.update { list ->
                    val existingConv = list.find { it.id == effectiveTarget || (it.type == ConversationType.PRIVATE && it.memberIds.contains(senderId)) }
                    if (existingConv == null) {
                        // The sender can match by id or by username, ignoring case, so a name-only
                        // match still picks up the known display name and avatar.
                        val knownUser = availableUsers.find { u -> u.id == senderId || u.username.equals(senderName, ignoreCase = true) }
                        val newConv = Conversation(
                            id = effectiveTarget,
                            type = ConversationType.PRIVATE,
                            title = knownUser?.displayName ?: senderName,
                            avatarUrl = knownUser?.avatarUrl ?: "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
                            lastMessage = text,
                            lastMessageTimeMs = System.currentTimeMillis(),
                            lastMessageType = msgType,
                            lastMessageSenderId = senderId,
                            unreadCount = 1,
                            memberIds = listOf(myId, senderId)
                        )
                        (listOf(newConv) + list).sortedByDescending { it.lastMessageTimeMs }
                    } else {
                        list.map { c ->
                            if (c.id == existingConv.id) {
                                c.copy(
                                    lastMessage = text,
                                    lastMessageTimeMs = System.currentTimeMillis(),
                                    lastMessageType = msgType,
                                    lastMessageSenderId = senderId,
                                    unreadCount = c.unreadCount + 1
                                )
                            } else c
                        }.sortedByDescending { it.lastMessageTimeMs }
                    }
                }
            }

            // collectLatest cancels a seeding still in progress when the user list changes again.
            scope.launch {
                _availableUsers.collectLatest { list ->
                    seedConversationsForUsers(list)
                }
            }
            
            scope.launch {
                currentUser.collectLatest { user ->
                    val id = user?.id
                    // A null or blank id never connects. Each new non-blank id connects again and
                    // re-seeds the 1-on-1 chats.
                    if (!id.isNullOrBlank()) {
                        // Connect to the backend
                        ErlangBackendManager.connect(id)
                        // Seed 1-on-1 chats on connect
                        seedConversationsForUsers(availableUsers)
                    }
                }
            }
            
            scope.launch {
                webSocketClient.connectionState.collectLatest { state ->
                    if (state == GarleriaWebSocketClient.ConnectionState.CONNECTED) {
                        seedConversationsForUsers(availableUsers)
                    }
                }
            }
            
            scope.launch {
                webSocketClient.incomingMessageEvents.collect { event ->
                    handleIncomingWsMessage(event)
                }
            }

            scope.launch {
                webSocketClient.webRtcEvents.collect { event ->
                    handleWebRtcEvent(event)
                }
            }
        } catch (e: Exception) {
            // Ignore listener registration errors
        }

        // Initialize WebRTC
        if (webRTCManager == null) {
            try {
                val serviceInstance = WebRTCManager(context.applicationContext).apply {
                    initialize()
                    initLocalAudioTrack()
                    setOnIceCandidate { candidate ->
                        // Send local ICE candidates for the incoming call, or the default call id
                        val activeCallId = _incomingCall.value?.callId ?: "call_active"
                        GarleriaWebSocketClient.getInstance().sendIceCandidate(activeCallId, candidate.sdp)
                    }
                    setOnConnectionStateChange { state ->
                        if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                            // Only CONNECTED is handled here. If there is no active call, copy on
                            // null leaves the state null.
                            _activeCall.update { call ->
                                call?.copy(status = "Tersambung", isConnected = true)
                            }
                        }
                    }
                }
                // The manager is assigned only after its setup succeeds. If setup throws, it stays
                // null, and a later initialize tries again.
                webRTCManager = serviceInstance
                // Initialize WebRTCAudioManager for call audio
                webRTCAudioManager = WebRTCAudioManager(context.applicationContext)
            } catch (e: Exception) {
                Log.e("ChatRepository", "Error initializing WebRTC components: ${e.message}", e)
            }
        }
    }
    
    /**
     * This is a plain Job, not a SupervisorJob. One failing collector cancels the scope and every
     * other collector launched in it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    private var webRTCManager: WebRTCManager? = null
    private var webRTCAudioManager: WebRTCAudioManager? = null
    private var appContext: Context? = null
    
    // Internal state flows
    private val _availableUsers = MutableStateFlow<List<User>>(emptyList())
    val availableUsersFlow: StateFlow<List<User>> = _availableUsers.asStateFlow()
    
    private val _currentUser = MutableStateFlow(defaultUsers[0])
    
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    
    // Map of conversationId -> List of messages
    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    
    // WebRTC states
    private val _activeCall = MutableStateFlow<ActiveCall?>(null)

    private val _incomingCall = MutableStateFlow<IncomingCallData?>(null)
    private val _themeMode = MutableStateFlow(AppThemeMode.SYSTEM)
    
    // Batik wallpaper configurations
    private val _batikWallpaperConfig = MutableStateFlow(BatikWallpaperConfig())
    
    fun syncMessagesFromRemote(conversationId: String, remoteMessages: List<Message>) {
        // An empty remote batch leaves local state untouched.
        if (remoteMessages.isEmpty()) return
        
        _messagesByConversation.update { current ->
            val existingMessages = current[conversationId] ?: emptyList()
            val existingIds = existingMessages.map { it.id }.toSet()
            
            // Only append messages not yet present locally
            val newToAppend = remoteMessages.filter { it.id !in existingIds }
            // With nothing new, local messages are swapped for their remote versions in place.
            // Order is kept and no re-sort is done.
            if (newToAppend.isEmpty()) {
                // Replace existing messages with their remote versions
                val updatedList = existingMessages.map { localMsg ->
                    remoteMessages.find { it.id == localMsg.id } ?: localMsg
                }
                current + (conversationId to updatedList)
            } else {
                // Merge, drop duplicate ids and sort by timestamp
                val combined = (existingMessages + newToAppend).distinctBy { it.id }.sortedBy { it.timestampMs }
                current + (conversationId to combined)
            }
        }
    }

    /**
     * The default text follows the new state: "Online" when online, "Baru saja" otherwise.
     */
    fun updateUserPresence(userId: String, isOnline: Boolean, lastSeenText: String = if (isOnline) "Online" else "Baru saja") {
        _availableUsers.update { users ->
            users.map { user ->
                if (user.id == userId) {
                    user.copy(
                        isOnline = isOnline,
                        lastSeenText = lastSeenText
                    )
                } else user
            }
        }
    }
    
    fun toggleContactPresence(userId: String) {
        // An unknown user id is a no-op.
        val targetUser = _availableUsers.value.find { it.id == userId } ?: return
        updateUserPresence(
            userId = userId,
            isOnline = !targetUser.isOnline,
            lastSeenText = if (!targetUser.isOnline) "Online" else "Baru saja"
        )
    }
    
    /**
     * This is a snapshot of the current list, not a live view.
     */
    val availableUsers: List<User> get() = _availableUsers.value
}
