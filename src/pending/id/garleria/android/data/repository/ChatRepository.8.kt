package id.garleria.android.data.repository

import android.media.AudioManager
import android.media.ToneGenerator
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.MediaMetadata
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.network.GarleriaWebSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.UUID

object ChatRepository {

    /**
     * This uses a plain Job, so an uncaught failure in any coroutine launched here cancels the
     * scope, and later launches on it will not run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    
    // Default Current user profile
    private val _currentUser = MutableStateFlow(defaultUsers[0])
    
    // All Conversations in Inbox
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    
    // Messages History indexed by conversationId
    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    
    // Outbox Queue and Network status states
    private val _outboxQueue = MutableStateFlow<List<Message>>(emptyList())
    private val _isNetworkOnline = MutableStateFlow(true)

    fun sendMessage(
        conversationId: String,
        content: String,
        type: MessageType,
        mediaUrl: String? = null,
        mediaMeta: String? = null,
        replyToId: String? = null,
        replyToContent: String? = null,
        replyToSender: String? = null,
        mediaMetadata: MediaMetadata? = null
    ) {
        val user = _currentUser.value

        // take(8) keeps only the first hex group of the UUID, so ids carry 32 random bits.
        // addToOutbox treats two messages with the same id as one.
        val newMessageId = "msg_${UUID.randomUUID().toString().take(8)}"
        val now = System.currentTimeMillis()

        // Metadata from the caller wins. Otherwise it is derived only for media types, and TEXT
        // and SYSTEM messages carry none.
        val effectiveMetadata = mediaMetadata ?: run {
            if (type == MessageType.TEXT || type == MessageType.SYSTEM) {
                null
            } else {
                val mime = when (type) {
                    MessageType.IMAGE -> "image/jpeg"
                    MessageType.VIDEO -> "video/mp4"
                    MessageType.FILE -> {
                        // The PDF check ignores case and accepts either the file name in content
                        // or the URL suffix.
                        if (content.endsWith(".pdf", true) || mediaUrl?.endsWith(".pdf", true) == true) {
                            "application/pdf"
                        } else {
                            "application/octet-stream"
                        }
                    }
                    MessageType.VOICE -> "audio/m4a"
                    else -> null
                }

                // For FILE messages content holds the file name. Other types use the last path
                // segment of the URL, or null when there is no URL.
                val fName = if (type == MessageType.FILE) content else mediaUrl?.substringAfterLast('/')
                // mediaMeta is read as "duration • size": for "0:30 • 2.4 MB" the size is "2.4 MB"
                // and the label is "0:30". Without "•", both take the whole string.
                val fSize = mediaMeta?.substringAfterLast("•")?.trim() ?: mediaMeta
                val pCount = if (mime == "application/pdf") 8 else null
                val durLabel = if (type == MessageType.VIDEO || type == MessageType.VOICE) {
                    mediaMeta?.substringBefore("•")?.trim()
                } else null
                // These fixed durations apply only when the caller passes no metadata, so they can
                // disagree with the label parsed from mediaMeta.
                val durMs = if (type == MessageType.VIDEO) 30000L else if (type == MessageType.VOICE) 15000L else null
                val vUrl = if (type == MessageType.VIDEO) mediaUrl else null

                MediaMetadata(
                    fileName = fName,
                    fileSize = fSize,
                    mimeType = mime,
                    durationMs = durMs,
                    durationLabel = durLabel,
                    videoUrl = vUrl,
                    pageCount = pCount
                )
            }
        }
        
        // Check conversation ephemeral timer
        val convItem = _conversations.value.find { it.id == conversationId }
        // An unknown conversation, or a null, zero or negative duration, makes the message
        // non-ephemeral. For example, 3600 s gives an expiry of now + 3,600,000 ms.
        val isEphemeralActive = (convItem?.ephemeralDurationSeconds ?: 0L) > 0L
        val defaultEphemeralDuration = convItem?.ephemeralDurationSeconds ?: 0L
        val ephemeralExpiry = if (isEphemeralActive) now + defaultEphemeralDuration * 1000L else null
        
        val newMsg = Message(
            id = newMessageId,
            conversationId = conversationId,
            senderId = user.id,
            senderName = user.displayName,
            senderAvatar = user.avatarUrl,
            content = content,
            type = type,
            mediaUrl = mediaUrl,
            mediaPlayTime = mediaMeta,
            mediaMetadata = effectiveMetadata,
            replyToId = replyToId,
            replyToContent = replyToContent,
            replyToSender = replyToSender,
            timestamp = now,
            isEphemeral = isEphemeralActive,
            ephemeralDurationSeconds = defaultEphemeralDuration,
            ephemeralExpiresAt = ephemeralExpiry,
            status = MessageStatus.SENDING
        )

        // Optimistic sent sound
        playMessageSendTone()

        // Outbox & queuing:
        addToOutbox(newMsg)

        // 1. Optimistically insert into messages list in RAM
        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            // update retries on concurrent writes, so parallel sends append without losing each
            // other's messages.
            map + (conversationId to (list + newMsg))
        }

        // 2. Resolve recipient user to send remote real-time message to server/peer
        val recipientUserId = convItem?.memberIds?.find { it != user.id }
        val textPreview = content

        // 3. Send real-time message to peer via WebSocket client instantly
        val socketTargetId = recipientUserId
        // With no other member found, no socket send happens, but the message still stays in the
        // list and the outbox.
        if (socketTargetId != null) {
            val wsClient = GarleriaWebSocketClient.getInstance()
            // VOICE, LOCATION, CONTACT and SYSTEM are all sent with the "text" media type.
            val typeStr = when (type) {
                MessageType.IMAGE -> "image"
                MessageType.VIDEO -> "video"
                MessageType.FILE -> "file"
                else -> "text"
            }
            // This runs before the online check, so the socket send is attempted even while
            // offline.
            wsClient.sendChatMessage(
                to = socketTargetId,
                message = content,
                messageId = newMessageId,
                mediaType = typeStr,
                mediaUrl = mediaUrl,
                mediaMeta = mediaMeta
            )
        }

        // 5. Update Inbox summaries with last message row and status indicator updates
        val previewMsgText = when (type) {
            MessageType.TEXT -> textPreview
            MessageType.IMAGE -> "📷 Foto: $content"
            MessageType.VIDEO -> "🎥 Video: $content"
            MessageType.FILE -> "📄 Dokumen: $mediaMeta"
            MessageType.VOICE -> "🎤 Pesan Suara ($mediaMeta)"
            MessageType.LOCATION -> "📍 Lokasi: $content"
            MessageType.CONTACT -> "👤 Kontak: $content"
            MessageType.SYSTEM -> textPreview
        }

        // The list is re-sorted newest first, so the updated conversation moves to the top.
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) {
                    // While offline the preview gets an outbox prefix and the status stays
                    // SENDING. Online it is shown as SENT before any remote confirmation.
                    conv.copy(
                        lastMessage = if (_isNetworkOnline.value) previewMsgText else "🕒 [Outbox] $previewMsgText",
                        lastMessageTime = now,
                        lastMessageType = type,
                        lastMessageStatus = if (_isNetworkOnline.value) MessageStatus.SENT else MessageStatus.SENDING,
                        lastSenderId = user.id
                    )
                } else conv
            }.sortedByDescending { it.lastMessageTime }
        }

        // 5. Outbox flow: if offline, the message stays queued as SENDING and we return.
        if (!_isNetworkOnline.value) {
            // The message stays SENDING in the outbox. The remote send and the notification are
            // skipped.
            return
        }

        // The remote send and the notification run as separate coroutines, with no ordering
        // between them.
        scope.launch {
            sendChatRemote(conversationId, content, newMessageId)
        }

        scope.launch {
            notifyRecipient(conversationId, newMessageId, user, type, content, previewMsgText)
        }


    }

    private fun generateSmartReply(
        incomingContent: String,
        incomingType: MessageType,
        convName: String,
        senderName: String
    ): String {
        // Only the content is lowercased. The senderName and convName checks stay case-sensitive.
        val text = incomingContent.lowercase()
        
        // Branch order matters. The sender and conversation checks come before the type checks, so
        // an image in the assistant chat gets a keyword reply.
        return when {
            // Asisten AI GARLERIA Replies
            senderName.contains("GARLERIA Asisten AI") || convName.contains("Asisten AI") -> {
                when {
                    text.contains("garleria") || text.contains("apa itu") || text.contains("tentang") -> {
                        "GARLERIA adalah singkatan dari Rakyat Indonesia Chat, Hub, Assistant & Transaksi 🇮🇩.\nSebuah ekosistem terpadu karya anak bangsa yang menghubungkan komunikasi harian, Momen sosial, dompet digital GARLERIA Pay, dan Mini Program UMKM nusantara."
                    }
                    text.contains("pay") || text.contains("saldo") || text.contains("transfer") || text.contains("qris") || text.contains("thr") -> {
                        "Fitur GARLERIA Pay meliputi:\n• 💸 Transfer instan antar pengguna\n• 📷 Scan QRIS di jutaan merchant se-Indonesia\n• 🧧 Bagi THR / Amplop Merah Digital\n• 🧾 Split Bill (patungan) kelompok\nSemuanya aman, cepat, dan transparan!"
                    }
                    text.contains("makanan") || text.contains("kuliner") || text.contains("wisata") || text.contains("jogja") || text.contains("jakarta") -> {
                        "Rekomendasi kuliner nusantara favorit:\n• Gudeg & Bakpia khas Yogyakarta\n• Rawon kuah hitam khas Jawa Timur\n• Rendang daging otentik Padang\n• Coto & Konro khas Makassar\nBisa dipesan langsung via Mini Program Warung Nusantara!"
                    }
                    text.contains("umkm") || text.contains("bisnis") || text.contains("jual") || text.contains("toko") -> {
                        "GARLERIA mendukung UMKM dengan mempermudah pembuatan toko di Hub Mini Program, pembayaran QRIS terintegrasi, dan promosi broadcast via Akun Resmi ke masyarakat luas!"
                    }
                    // These are substring matches, so any word containing "hai" or "halo" also
                    // triggers this reply.
                    text.contains("halo") || text.contains("hai") || text.contains("selamat") -> {
                        "Halo Rakyat Indonesia! Senang sekali bisa membantu Anda hari ini. Ada pertanyaan seputar fitur GARLERIA, asisten digital, atau tips keuangan?"
                    }
                    else -> {
                        "Terima kasih atas pertanyaannya! Sebagai GARLERIA Asisten AI 🇮🇩, saya siap membantu kebutuhan teks, perhitungan, info kuliner, maupun transaksi digital. Ada yang ingin kita diskusikan lebih lanjut?"
                    }
                }
            }
            // News / Promo / Event Official Accounts
            senderName.contains("UMKM Nusantara") || convName.contains("UMKM Nusantara") -> {
                "Terima kasih atas pesannya! Tim Akun Resmi UMKM Nusantara siap mendukung usaha lokal. Buka tab 'Layanan Hub' untuk mengecek katalog mitra dan kupon promo terbaru kami 🇮🇩"
            }
            // Type specific contextual responses
            incomingType == MessageType.IMAGE -> {
                "Fotonya keren dan detail! Sudah saya simpan ke galeri."
            }
            incomingType == MessageType.VOICE -> {
                "Wah voice note-nya jernih banget suaranya! Langsung saya catat ya."
            }
            incomingType == MessageType.FILE -> {
                "File dokumen sudah saya terima, nanti saya baca detailnya."
            }
            incomingType == MessageType.LOCATION -> {
                "Oke siap, nanti ketemu di lokasi tersebut ya!"
            }
            // Common keywords
            text.contains("halo") || text.contains("hai") || text.contains("pagi") || text.contains("siang") -> {
                "Halo juga! Ada yang bisa saya bantu atau kita bahas hari ini?"
            }
            text.contains("bisa") || text.contains("bantu") -> {
                "Tentu bisa, langsung infokan saja apa yang dibutuhkan ya!"
            }
            text.contains("terima kasih") || text.contains("makasih") || text.contains("thanks") -> {
                "Sama-sama! Senang bisa kolaborasi bersama."
            }
            text.contains("rapat") || text.contains("meeting") || text.contains("jadwal") -> {
                "Baik, saya sudah cocokkan kalender, jam 2 siang nanti kita online ya."
            }
            text.contains("fitur") || text.contains("chat") || text.contains("flow") -> {
                "Mantap! Fitur real-time, status centang biru, dan reaksi emoji-nya sangat responsif."
            }
            text.contains("gimana") || text.contains("bagaimana") -> {
                "Semuanya berjalan lancar sesuai rencana sprint minggu ini!"
            }
            else -> {
                // The pick is random on each call, so the same input can yield different replies.
                listOf(
                    "Siap, terima kasih infonya! Segera saya follow-up ya.",
                    "Oke mantap, nanti saya kabari lagi begitu ada update terbaru.",
                    "Baik, sepakat dengan poin tersebut 👍",
                    "Noted! Nanti kita bahas lagi bareng tim."
                ).random()
            }
        }
    }

    private fun updateMessageStatus(conversationId: String, messageId: String, status: MessageStatus) {
        // For an unknown conversationId this still adds an entry with an empty list.
        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            val updated = list.map { msg ->
                if (msg.id == messageId) msg.copy(status = status) else msg
            }
            map + (conversationId to updated)
        }
    }

    fun playMessageSendTone() {
        try {
            // The volume is 60 on a 0–100 scale and the beep lasts 35 ms. Constructing a
            // ToneGenerator can throw, which is why the call is guarded.
            val toneGen = ToneGenerator(AudioManager.STREAM_SYSTEM, 60)
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP2, 35)
            scope.launch {
                playToneAsync(toneGen)
            }
        } catch (e: Exception) {
            // Tone playback is optional; ignore audio failures
        }
    }

    fun addToOutbox(message: Message) {
        // The outbox is deduplicated by id, so queuing the same message twice is a no-op.
        _outboxQueue.update { list ->
            if (list.any { it.id == message.id }) list else list + message
        }
    }

}
