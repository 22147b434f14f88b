package id.garleria.android.data.repository

import android.content.Context
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.ContactRequest
import id.garleria.android.data.model.ContactRequestStatus
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.User
import id.garleria.android.data.network.IncomingEvent
import id.garleria.android.data.network.GarleriaWebSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object ChatRepository {
    /**
     * A plain Job: an uncaught exception in any launched coroutine cancels this scope, including
     * the event collector.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    private val _availableUsers = MutableStateFlow<List<User>>(emptyList())
    /**
     * Starts as the first default user until another user is set.
     */
    private val _currentUser = MutableStateFlow<User>(defaultUsers[0])
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    private val _incomingCall = MutableStateFlow<IncomingCallData?>(null)

    private var appContext: Context? = null

    /**
     * Starts an active voice or video call via the WebRTC Peer Connection Engine.
     */
    fun initiateWebRTCCall(targetUserId: String, contactName: String, contactAvatar: String, type: CallType) {
        // With no context the method returns before any call UI state is set.
        val ctx = appContext ?: return

        // 1. Set local active call UI state
        startCall(contactName, contactAvatar, type)

        // 2. Start Peer-to-Peer Voice/Video media capturing & SDP Offer negotiations
        scope.launch {
            WebRtcCallManager.initiateActiveCall(ctx, type, targetUserId)
        }
    }

    /**
     * Observes incoming remote call signaling packets from the WebSocket Hub.
     */
    private fun observeWebSocketCallEvents() {
        scope.launch {
            GarleriaWebSocketClient.getInstance().eventFlow.collect { event ->
                when (event) {
                    is IncomingEvent.IncomingCall -> {
                        // Any value other than "video", in any letter case and including empty, is
                        // treated as a voice call.
                        val mappedCallType = if (event.callType.equals("video", true)) {
                            CallType.VIDEO
                        } else {
                            CallType.VOICE
                        }

                        // Register incoming caller profile
                        val matchingContact = _availableUsers.value.find { it.id == event.callerId }
                        // An unknown caller gets a placeholder built from callerId, e.g.
                        // "abcdef123" gives "Kontak #abcde".
                        val incomingData = IncomingCallData(
                            callerId = event.callerId,
                            conversationId = event.conversationId,
                            callerName = matchingContact?.displayName ?: "Kontak #${event.callerId.take(5)}",
                            callerAvatar = matchingContact?.avatarUrl ?: "https://i.pravatar.cc/150?u=${event.callerId}",
                            callType = mappedCallType,
                            sdpOffer = event.sdpOffer
                        )

                        // This only stores the offer for the overlay; no media starts until
                        // acceptIncomingCall.
                        handleIncomingCallOffer(incomingData)
                    }
                    else -> {
                        // Other events are not handled here
                    }
                }
            }
        }
    }

    /**
     * Mengirim undangan pertemanan (Contact Invite Request) ke pengguna lain via WebSocket.
     */
    fun sendContactInviteToUser(garleriaId: String): String {
        // The current user is read once, so every part of the request uses the same profile.
        val meId = _currentUser.value
        val cleanId = garleriaId.trim()

        // 1. Cari calon kontak secara lokal atau buat entri sementara
        val peerUser = _availableUsers.value.find { 
            // The first user whose id or phone equals the input, or whose display name contains
            // it, wins; a short input like "an" can match by name.
            it.id.equals(cleanId, ignoreCase = true) || 
            it.phone.equals(cleanId, ignoreCase = true) ||
            it.displayName.contains(cleanId, ignoreCase = true)
        } ?: User(
            id = cleanId,
            tag = cleanId.lowercase(),
            displayName = "Pengguna $cleanId",
            avatarUrl = "https://i.pravatar.cc/150?u=$cleanId",
            phone = cleanId,
            isOnline = true
        ).also { newUser ->
            _availableUsers.update { users ->
                if (users.none { it.id == newUser.id }) users + newUser else users
            }
        }

        // 2. Daftarkan ke status mengirim (Pending Sent Status)
        val reqId = "req_${java.util.UUID.randomUUID().toString().take(8)}"
        val newReq = ContactRequest(
            requestId = reqId,
            senderId = meId.id,
            senderName = meId.displayName,
            senderAvatar = meId.avatarUrl,
            status = ContactRequestStatus.PENDING,
            timestamp = System.currentTimeMillis()
        )
        // The request is stored locally as PENDING before the invite is sent.
        _pendingContactRequests.update { queue ->
            if (queue.none { it.senderId == meId.id && it.requestId == reqId }) {
                queue + newReq
            } else {
                queue
            }
        }

        // 3. Kirim permintaan undangan via WebSocket REALTIME HUB
        GarleriaWebSocketClient.getInstance().sendContactInvite(
            targetUserId = peerUser.id,
            senderName = meId.displayName,
            senderAvatar = meId.avatarUrl
        )

        // 4. Buat ruang percakapan privat secara lokal
        val convId = getOrCreateConversationWithUser(peerUser)
        
        // Masukkan pesan sistem/log notifikasi ke riwayat chat
        val inviteMsg = Message(
            id = "msg_invite_${System.currentTimeMillis()}",
            conversationId = convId,
            senderId = meId.id,
            senderName = meId.displayName,
            text = "📩 Mengirim Undangan Berteman (Menunggu Persetujuan Penerima)",
            messageType = MessageType.SYSTEM,
            timestamp = System.currentTimeMillis()
        )
        _messagesByConversation.update { map ->
            val list = map[convId].orEmpty()
            // Adding a pair replaces the list stored for convId, and creates it when the
            // conversation had no messages yet.
            map + (convId to (list + inviteMsg))
        }

        // The returned id lets the caller open the private conversation right away.
        return convId
    }

    /**
     * Menerima undangan pertemanan tertunda dari kontak lain.
     */
    fun acceptContactInvite(request: ContactRequest) {
        val meId = _currentUser.value
        
        // 1. Hapus dari daftar permintaan tertunda
        _pendingContactRequests.update { queue ->
            queue.filter { it.senderId != request.senderId && it.requestId != request.requestId }
        }

        // 2. Tambahkan ke direktori kontak aktif secara lokal
        val newContact = _availableUsers.value.find { it.id == request.senderId } ?: User(
            id = request.senderId,
            tag = request.senderId.lowercase(),
            displayName = request.senderName,
            avatarUrl = request.senderAvatar,
            phone = request.senderId,
            isOnline = true
        )
        // The contact is added only when no user with the same id exists.
        _availableUsers.update { users ->
            if (users.none { it.id == newContact.id }) {
                users + newContact
            } else {
                users
            }
        }

        // 3. Buat percakapan privat dan catat pesan sistem persetujuan
        val convId = getOrCreateConversationWithUser(newContact)
        val acceptMsg = Message(
            id = "msg_accept_${System.currentTimeMillis()}",
            conversationId = convId,
            senderId = meId.id,
            senderName = meId.displayName,
            text = "✅ Undangan berteman diterima! Obrolan privat & panggilan kini aktif.",
            messageType = MessageType.SYSTEM,
            timestamp = System.currentTimeMillis()
        )
        _messagesByConversation.update { map ->
            val list = map[convId].orEmpty()
            map + (convId to (list + acceptMsg))
        }

        // 4. Kirim balasan konfirmasi persetujuan via WebSocket
        GarleriaWebSocketClient.getInstance().sendContactAccept(
            targetUserId = request.senderId,
            accepterName = meId.displayName,
            accepterAvatar = meId.avatarUrl,
            requestId = request.requestId
        )
    }

    /**
     * Menolak undangan pertemanan tertunda.
     */
    fun rejectContactInvite(request: ContactRequest) {
        // Removes by requestId only and changes local state alone; nothing is sent to the sender.
        _pendingContactRequests.update { queue ->
            queue.filter { it.requestId != request.requestId }
        }
    }

    /**
     * Menyuntikkan pesan masuk real-time dari WebSocket langsung ke repositori lokal UI.
     */
    fun handleIncomingWebSocketMessage(event: IncomingEvent.NewMessage) {
        // Messages without a sender id are ignored entirely.
        val senderId = event.senderId ?: return
        val meId = _currentUser.value

        // Echoes of this client's own messages are dropped before the sender lookup, so the
        // current user is never added as a contact or given an unread count.
        if (senderId == meId.id) return // Lewati pesan berulang dari klien sendiri

        // Cari atau buat informasi kontak pengirim
        val senderUser = _availableUsers.value.find { it.id == senderId } 
            ?: User(
                id = senderId,
                tag = senderId.lowercase(),
                displayName = "User ${senderId.take(6)}",
                avatarUrl = "https://i.pravatar.cc/150?u=$senderId",
                bio = "Pengguna GARLERIA",
                phone = senderId,
                isOnline = true
            ).also { newUser ->
                _availableUsers.update { users -> users + newUser }
            }

        // Tentukan ID percakapan privat
        val conversationId = if (event.conversationId.isBlank()) {
            // A blank conversationId falls back to an id built from the two user ids.
            generate1On1ConversationId(meId.id, senderId)
        } else {
            event.conversationId
        }

        // Pastikan percakapan sudah terdaftar di daftar percakapan (Conversations State) agar muncul di Beranda
        val existingConv = _conversations.value.find { it.id == conversationId || (it.type == ConversationType.PRIVATE && it.memberIds.contains(senderId)) }
        val targetConvId = if (existingConv == null) {
            val newConv = Conversation(
                id = conversationId,
                type = ConversationType.PRIVATE,
                name = senderUser.displayName,
                avatarUrl = senderUser.avatarUrl,
                lastMessage = event.text,
                timestamp = System.currentTimeMillis(),
                messageType = if (event.messageType == "image") MessageType.IMAGE else MessageType.TEXT,
                status = MessageStatus.READ,
                lastSenderId = senderId,
                // Dinaikkan menjadi 1 saat ringkasan diperbarui di bawah
                unreadCount = 0,
                memberIds = listOf(meId.id, senderId)
            )
            // New conversations are put at the front, but the summary update below re-sorts
            // everything by timestamp, newest first.
            _conversations.update { list -> listOf(newConv) + list }
            conversationId
        } else {
            conversationId
        }

        // Buat objek pesan untuk ditambahkan ke daftar obrolan UI
        val incomingMsg = Message(
            id = event.messageId ?: "msg_${java.util.UUID.randomUUID().toString().take(6)}",
            conversationId = targetConvId,
            senderId = senderId,
            senderName = senderUser.displayName,
            senderAvatar = senderUser.avatarUrl,
            text = event.text,
            messageType = if (event.messageType == "image") MessageType.IMAGE else MessageType.TEXT,
            mediaUrl = event.mediaUrl,
            mediaMeta = event.mediaMeta,
            status = MessageStatus.READ
        )

        // Masukkan ke daftar obrolan aktif agar muncul di layar Chat
        _messagesByConversation.update { map ->
            val list = map[targetConvId].orEmpty()
            // Deduplicates by message id so a redelivered event with the same server messageId is
            // shown once; a fallback id is random, so only server ids deduplicate.
            if (list.none { it.id == incomingMsg.id }) {
                map + (targetConvId to (list + incomingMsg))
            } else {
                map
            }
        }

        // Update ringkasan pesan terakhir di Beranda
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == targetConvId) {
                    // This also runs for a conversation created just above, so a new conversation
                    // ends with unreadCount 1 after its first message.
                    conv.copy(
                        lastMessage = event.text,
                        timestamp = System.currentTimeMillis(),
                        messageType = if (event.messageType == "image") MessageType.IMAGE else MessageType.TEXT,
                        status = MessageStatus.READ,
                        lastSenderId = senderId,
                        unreadCount = conv.unreadCount + 1
                    )
                } else {
                    conv
                }
            }.sortedByDescending { it.timestamp }
        }
    }

    /**
     * Menyimpan data panggilan masuk yang menunggu dijawab.
     */
    fun handleIncomingCallOffer(data: IncomingCallData) {
        _incomingCall.value = data
    }

    /**
     * Menjawab panggilan masuk yang tertunda dan membuka layar panggilan.
     */
    fun acceptIncomingCall() {
        val callData = _incomingCall.value ?: return
        val ctx = appContext

        // Tutup layar incoming call overlay seketika
        _incomingCall.value = null

        // Buka tampilan UI Layar Panggilan
        startCall(callData.callerName, callData.callerAvatar, callData.callType)

        // Inisiasi Engine WebRTC PeerConnection untuk menjawab SDP offer lawan bicara
        if (ctx != null) {
            // A null context still opens the call screen; only the WebRTC answer is skipped.
            scope.launch {
                WebRtcCallManager.acceptIncomingActiveCall(ctx, callData)
            }
        }
    }

}
