package id.garleria.android.data.repository

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.util.Log
import id.garleria.android.R
import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.model.AppThemeMode
import id.garleria.android.data.model.AutoReplyCategory
import id.garleria.android.data.model.AutoReplyEngineConfig
import id.garleria.android.data.model.AutoReplyMatchResult
import id.garleria.android.data.model.AutoReplyMatchType
import id.garleria.android.data.model.AutoReplyRule
import id.garleria.android.data.model.AutoReplyScope
import id.garleria.android.data.model.BranchStatus
import id.garleria.android.data.model.BroadcastCampaign
import id.garleria.android.data.model.BroadcastMessageSession
import id.garleria.android.data.model.BroadcastRecipient
import id.garleria.android.data.model.BroadcastRecipientStatus
import id.garleria.android.data.model.BroadcastSessionStatus
import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.ChatBranch
import id.garleria.android.data.model.ChecklistItem
import id.garleria.android.data.model.ContactRequest
import id.garleria.android.data.model.ContactRequestStatus
import id.garleria.android.data.model.ContactTag
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.ExtremeDataSaverConfig
import id.garleria.android.data.model.HubPartner
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.model.MediaMetadata
import id.garleria.android.data.model.MemberCommitment
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.MiniProgram
import id.garleria.android.data.model.MomentComment
import id.garleria.android.data.model.MomentPost
import id.garleria.android.data.model.PartnerCatalogItem
import id.garleria.android.data.model.Reaction
import id.garleria.android.data.model.SmartLocalCacheStats
import id.garleria.android.data.model.StatusStory
import id.garleria.android.data.model.StoragePolicySettings
import id.garleria.android.data.model.TeamMember
import id.garleria.android.data.model.TeamMetadata
import id.garleria.android.data.model.TeamRole
import id.garleria.android.data.model.TransactionType
import id.garleria.android.data.model.User
import id.garleria.android.data.model.WalletState
import id.garleria.android.data.model.WalletTransaction
import id.garleria.android.data.model.WebhookConfig
import id.garleria.android.data.network.ConnectionState
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.network.IncomingEvent
import id.garleria.android.data.network.TokenStore
import id.garleria.android.data.webrtc.WebRTCAudioManager
import id.garleria.android.data.webrtc.WebRTCManager
import id.garleria.android.ui.theme.BatikOpacity
import id.garleria.android.ui.theme.BatikPalette
import id.garleria.android.ui.theme.BatikWallpaperConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection

/**
 * Process-wide singleton. Each private MutableStateFlow is exposed only through asStateFlow(), so
 * code outside this object can read the state but not write it. The internal flows are the
 * exception: the helper functions and collectors beside this file in data/repository write them.
 */
object ChatRepository {
    /**
     * Every coroutine this object starts runs here, on Dispatchers.Default under a plain Job.
     * Under a plain Job, an exception that escapes one child cancels the parent and every sibling
     * with it, including the long-lived collectors launched from init. The TTL loop below catches
     * its own errors so that it keeps running.
     */
    internal val scope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * Built-in profiles that are read by position. Index 0 becomes the first current user, and
     * getUserAvatar falls back to this list when the registry has no match. The seeded broadcast
     * session and the seed stories and calls pick avatars by index with getOrNull. With three
     * entries, the seed code's requests for indices 3 and 4 resolve to empty avatar strings, and
     * the broadcast seed falls back to the first profile when an index is missing.
     */
    internal val defaultUsers = listOf(
        User(
            id = "user_me",
            username = "admin.demo@mail.example",
            displayName = "Admin Demo",
            avatarUrl = "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
            bio = "Admin Utama Ekosistem GARLERIA 🇮🇩",
            phone = "+62 800-0000-0001",
            isOnline = true,
            lastSeenText = "Online",
            isIdentityVerified = true
        ),
        User(
            id = "user_garleria_ai",
            username = "garleria_ai",
            displayName = "GARLERIA Asisten AI 🤖",
            avatarUrl = "https://images.unsplash.com/photo-1618005182384-a83a8bd57fbe?w=200",
            bio = "Asisten Cerdas Rakyat Indonesia",
            phone = "+62 800-GARLERIA-AI",
            isOnline = true,
            lastSeenText = "Online",
            isIdentityVerified = true
        ),
        User(
            id = "user_umkm_nusantara",
            username = "umkm_nusantara",
            displayName = "UMKM Nusantara Resmi 🇮🇩",
            avatarUrl = "https://images.unsplash.com/photo-1556742049-0a67c5574f73?w=200",
            bio = "Ekosistem UMKM Indonesia",
            phone = "+62 811-0011-2233",
            isOnline = true,
            lastSeenText = "Online",
            isIdentityVerified = true
        )
    )
    
    /**
     * The contact registry. It starts empty and grows through login, loginWithErlang, invites,
     * unknown incoming senders and partner registration; loginWithErlang for a real session,
     * clearDummyData and logout shrink it. A collector started in initialize watches it and, on
     * each new list, creates a missing 1-on-1 chat for every user other than the current one.
     */
    internal val _availableUsers = MutableStateFlow<List<User>>(emptyList())
    val availableUsersFlow: StateFlow<List<User>> = _availableUsers.asStateFlow()

    /**
     * Starts as the first built-in profile, so state has an owner before any sign-in. Each write
     * here restarts the collector in initialize, which connects to the backend and seeds chats
     * when the new user's id is not blank.
     */
    internal val _currentUser = MutableStateFlow(defaultUsers[0])
    val currentUser: StateFlow<User> = _currentUser.asStateFlow()
    
    /**
     * Conversation summaries shown in the inbox. Most writers re-sort newest lastMessageTime first
     * after a change. togglePinConversation sorts pinned chats first, and createGroup sorts by
     * isPinned alone, so the order shown depends on which writer ran last.
     */
    internal val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    /**
     * Messages keyed by conversation id. Writers append to the end of a chat's list, so a list is
     * in arrival order, and syncMessagesFromRemote re-sorts by timestamp when it merges new ids.
     * The TTL loop below drops any list whose key has no conversation in the conversation list.
     */
    internal val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    val messagesByConversation: StateFlow<Map<String, List<Message>>> = _messagesByConversation.asStateFlow()

    /**
     * Sent messages that wait for delivery. addToOutbox ignores an id already queued,
     * removeFromOutbox drops by id, and flushOutboxQueue hands a snapshot of the list to
     * flushOutboxQueueBlock when the network comes back.
     */
    private val _outboxQueue = MutableStateFlow<List<Message>>(emptyList())
    val outboxQueue: StateFlow<List<Message>> = _outboxQueue.asStateFlow()

    /**
     * Starts online. sendMessage reads it to choose between sending now and leaving the message
     * queued with an outbox prefix on the preview. setNetworkOnline compares against the old
     * value, so only an offline-to-online change flushes the outbox.
     */
    private val _isNetworkOnline = MutableStateFlow(true)
    val isNetworkOnline: StateFlow<Boolean> = _isNetworkOnline.asStateFlow()

    /**
     * Current moments page, starting at 1; resetMomentsPagination sets it back to 1 and leaves
     * loaded posts in place.
     */
    internal val _momentsPage = MutableStateFlow(1)
    val momentsPage: StateFlow<Int> = _momentsPage.asStateFlow()

    /**
     * Guard flag that loadNextMomentsPage sets to true before it launches the page load, so
     * repeated calls while a load is marked running return at once.
     */
    internal val _isMomentsLoadingMore = MutableStateFlow(false)
    val isMomentsLoadingMore: StateFlow<Boolean> = _isMomentsLoadingMore.asStateFlow()

    const val MOMENTS_PAGE_SIZE = 4

    private val _statusStories = MutableStateFlow<List<StatusStory>>(emptyList())
    val statusStories: StateFlow<List<StatusStory>> = _statusStories.asStateFlow()

    private val _callRecords = MutableStateFlow<List<CallRecord>>(emptyList())
    val callRecords: StateFlow<List<CallRecord>> = _callRecords.asStateFlow()

    /**
     * Wallet totals. transferMoney, payQris and sendRedPacket refuse a non-positive amount or one
     * above balance before they subtract. topUp and claimRedPacket add to balance, and
     * addRewardPoints changes pointsReward.
     */
    private val _walletState = MutableStateFlow(WalletState(1_750_000.0, "0812-3456-7890", true))
    val walletState: StateFlow<WalletState> = _walletState.asStateFlow()

    /**
     * Wallet history, newest first: every writer in this object prepends its new entry.
     */
    private val _walletTransactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    val walletTransactions: StateFlow<List<WalletTransaction>> = _walletTransactions.asStateFlow()

    /**
     * Moment feed. addMoment and repostMoment prepend, so posts made here lead the list, while
     * seeded posts keep the order written in seedInitialData.
     */
    internal val _moments = MutableStateFlow<List<MomentPost>>(emptyList())
    val moments: StateFlow<List<MomentPost>> = _moments.asStateFlow()

    // ══════════════════════════════════════════════════════════════════════
    // 🌍 USER LIVE LOCATION
    // ══════════════════════════════════════════════════════════════════════
    private val _userLatitude = MutableStateFlow(-6.1834) // Jakarta Lat
    /**
     * Viewer coordinates, which default to a central Jakarta point. setUserLocation replaces them
     * together with the name below. getMomentsWithinGeofence5Km and addMoment read them as
     * defaults, and syncMomentsFromErlang swaps a value of exactly 0.0 for its own constant point.
     */
    val userLatitude: StateFlow<Double> = _userLatitude.asStateFlow()

    private val _userLongitude = MutableStateFlow(106.8251) // Jakarta Lng
    val userLongitude: StateFlow<Double> = _userLongitude.asStateFlow()

    private val _userLocationName = MutableStateFlow("Jl. Sabang, Jakarta Pusat")
    /**
     * Place label that addMoment stores with a new post when it is given no location.
     */
    val userLocationName: StateFlow<String> = _userLocationName.asStateFlow()

    private val _extremeDataSaverConfig = MutableStateFlow(ExtremeDataSaverConfig())
    /**
     * Data-saver switches. toggleExtremeDataSaver flips all three mode flags together and credits
     * savedDataKb, and setExtremeDataSaverConfig replaces the whole value.
     */
    val extremeDataSaverConfig: StateFlow<ExtremeDataSaverConfig> = _extremeDataSaverConfig.asStateFlow()

    private val _smartLocalCacheStats = MutableStateFlow(SmartLocalCacheStats())
    /**
     * Cache figures reported by syncSmartLocalCache, which adds to the hit and bandwidth counters
     * on every call.
     */
    val smartLocalCacheStats: StateFlow<SmartLocalCacheStats> = _smartLocalCacheStats.asStateFlow()

    private val _lastMomentUploadByUser = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * Maps a user id to the time in millis of that user's last moment post.
     * checkMomentUploadCooldown takes the later of this value and the device-wide time kept in
     * TokenStore, so the one-hour limit outlasts a restart when a context was available.
     */
    val lastMomentUploadByUser: StateFlow<Map<String, Long>> = _lastMomentUploadByUser.asStateFlow()

    private val _miniPrograms = MutableStateFlow<List<MiniProgram>>(emptyList())
    /**
     * Mini-program catalogue, filled once by seedInitialData.
     */
    val miniPrograms: StateFlow<List<MiniProgram>> = _miniPrograms.asStateFlow()

    private val _hubPartners = MutableStateFlow<List<HubPartner>>(emptyList())
    /**
     * Hub partners. seedInitialData fills the list and registerPartner prepends new ones.
     */
    val hubPartners: StateFlow<List<HubPartner>> = _hubPartners.asStateFlow()

    internal val _activeCall = MutableStateFlow<ActiveCall?>(null)
    /**
     * The call on screen, or null when there is none. startCall replaces it, acceptIncomingCall
     * adds the callId, and the WebRTC connection callback in initialize marks it connected.
     * endCall logs it to history and then clears it.
     */
    val activeCall: StateFlow<ActiveCall?> = _activeCall.asStateFlow()

    internal val _incomingCall = MutableStateFlow<IncomingCallData?>(null)
    /**
     * An offer that waits for an answer. handleIncomingCallOffer overwrites any earlier offer, and
     * acceptIncomingCall and declineIncomingCall clear it. The ICE callback in initialize reads
     * its callId to label outgoing candidates.
     */
    val incomingCall: StateFlow<IncomingCallData?> = _incomingCall.asStateFlow()
    
    /**
     * Seeded with one pending request timestamped five minutes ago (300000 ms).
     * acceptContactInvite and rejectContactInvite remove entries, and sendContactInviteToUser adds
     * the user's own outgoing request to this same list.
     */
    internal val _pendingContactRequests = MutableStateFlow<List<ContactRequest>>(
        listOf(
            ContactRequest(
                requestId = "req_contact_init",
                senderId = "usr_demo_contact",
                senderName = "Sinta",
                senderAvatar = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                status = ContactRequestStatus.PENDING,
                timestamp = System.currentTimeMillis() - 300000
            )
        )
    )
    val pendingContactRequests: StateFlow<List<ContactRequest>> = _pendingContactRequests.asStateFlow()

    private val _themeMode = MutableStateFlow(AppThemeMode.SYSTEM)
    /**
     * App theme. initialize loads it from the garleria_prefs file and setThemeMode saves it back.
     */
    val themeMode: StateFlow<AppThemeMode> = _themeMode.asStateFlow()

    private val _batikWallpaperConfig = MutableStateFlow(id.garleria.android.ui.theme.BatikWallpaperConfig())
    /**
     * Batik wallpaper palette, opacity and on/off flag. initialize loads them from preferences and
     * setBatikWallpaperConfig saves them.
     */
    val batikWallpaperConfig: StateFlow<id.garleria.android.ui.theme.BatikWallpaperConfig> = _batikWallpaperConfig.asStateFlow()

    private val _audioPlayerState = MutableStateFlow(AudioPlayerState())
    /**
     * Position and state of the single voice note being played. toggleAudioPlayback, seekAudio,
     * the 400 ms ticker and the players' completion listeners all write it.
     */
    val audioPlayerState: StateFlow<AudioPlayerState> = _audioPlayerState.asStateFlow()

    /**
     * Application context stored by initialize. It stays null until then, and every use in this
     * object checks for null first, so calls made earlier skip sounds, preferences, TokenStore and
     * WebRTC work instead of failing.
     */
    internal var appContext: Context? = null

    /**
     * At most one voice-note MediaPlayer is held here. toggleAudioPlayback stops and releases the
     * old player before it makes another, and the completion listeners release the player and set
     * this back to null.
     */
    internal var activeMediaPlayer: MediaPlayer? = null

    /**
     * Built together in initialize when webRTCManager is null. endCall stops the audio manager,
     * closes the peer manager and clears both. The call controls reach them through ?. calls, so
     * with no managers those controls change only the on-screen state.
     */
    internal var webRTCAudioManager: WebRTCAudioManager? = null
    internal var webRTCManager: WebRTCManager? = null

    /**
     * Each slot holds the single job of its kind. toggleAudioPlayback, sendBroadcastMessage and
     * startCall cancel the job already held before they launch a replacement.
     */
    private var audioJob: Job? = null
    private var broadcastJob: Job? = null
    private var callTimerJob: Job? = null
    private val TAG = "ChatRepository"

    /**
     * This is a fixed-id profile for when no one is signed in.
     */
    private val unauthenticatedUser = User(
        id = "guest_unauthenticated",
        username = "",
        email = "",
        displayName = "Pengguna Baru",
        avatarUrl = "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=200",
        bio = "Silakan Masuk ke GARLERIA 🇮🇩"
    )

    // --- Chat Branch Simulation Data ---
    private val initialBranches = listOf(
        ChatBranch(
            id = "branch_storage_dedup",
            conversationId = "conv_team_garleria",
            title = "Kompresi Otomatis & Dedup Lampiran",
            description = "Resize dan kompresi media sebelum simpan, dedup hash SHA-256 dan TTL retention 5 hari",
            createdBy = "user_me",
            creatorName = "Dimas Hartono",
            createdAt = System.currentTimeMillis() - 7_200_000L,
            assignedMembers = listOf("Andi Pratama", "Citra Lestari"),
            checklist = listOf(
                ChecklistItem("cl_1", "Planning (Riset SHA-256 & WebP/H.264)", true, "Dimas Hartono"),
                ChecklistItem("cl_2", "Action (Tentukan batas 25MB & TTL 5 hari)", true, "Andi Pratama"),
                ChecklistItem("cl_3", "Doing (Implementasi pipeline resize gambar)", true, "Citra Lestari"),
                ChecklistItem("cl_4", "Implementation (Sambungkan Cloudflare R2)", false),
                ChecklistItem("cl_5", "Correction (Validasi integritas checksum)", false)
            )
        ),
        ChatBranch(
            id = "branch_shared_inbox",
            conversationId = "conv_team_garleria",
            title = "Shared/Team Inbox Anti-Dobel Balas",
            description = "Multi-admin handle obrolan bersama dengan status penugasan real-time",
            createdBy = "user_me",
            creatorName = "Dimas Hartono",
            createdAt = System.currentTimeMillis() - 14_400_000L,
            assignedMembers = listOf("Andi Pratama", "Budi Santoso"),
            checklist = listOf(
                ChecklistItem("cl_b1", "Planning (Alur operasional CS UMKM)", true, "Andi Pratama"),
                ChecklistItem("cl_b2", "Action (Tag status 'Sedang ditangani oleh')", true, "Budi Santoso"),
                ChecklistItem("cl_b3", "Doing (Sinkronisasi status realtime)", false),
                ChecklistItem("cl_b4", "Implementation (Filter Shared Inbox)", false),
                ChecklistItem("cl_b5", "Correction (Uji multi-admin serentak)", false)
            )
        ),
        ChatBranch(
            id = "branch_privat_review",
            conversationId = "conv_andi",
            title = "Review Socket.IO & Arsitektur",
            description = "Pengecekan protokol WebSocket dan fallback HTTP long-polling",
            createdBy = "user_andi",
            creatorName = "Andi Pratama",
            createdAt = System.currentTimeMillis() - 3_600_000L,
            assignedMembers = listOf("Andi Pratama", "Dimas Hartono"),
            checklist = listOf(
                ChecklistItem("cl_p1", "Planning", true, "Andi Pratama"),
                ChecklistItem("cl_p2", "Action", true, "Dimas Hartono"),
                ChecklistItem("cl_p3", "Doing", true, "Andi Pratama"),
                ChecklistItem("cl_p4", "Implementation", true, "Andi Pratama"),
                ChecklistItem("cl_p5", "Correction", false)
            )
        )
    )

    /**
     * Task branches, newest first, because createBranch prepends. The three seeds are already
     * partly done, with 3 of 5, 2 of 5 and 4 of 5 checklist items complete. The first two share
     * one conversation id and the third belongs to a private chat.
     */
    private val _branches = MutableStateFlow(initialBranches)
    val branches = _branches.asStateFlow()

    // --- Storage & Activity Policy Ekstrem ---
    private val _storagePolicy = MutableStateFlow(StoragePolicySettings())
    /**
     * Storage policy, which updateStoragePolicy replaces as a whole.
     */
    val storagePolicy = _storagePolicy.asStateFlow()

    // --- Web Auto-Reply (Auto Responder Engine) ---
    private val initialAutoReplies = listOf(
        AutoReplyRule(
            id = "ar_greeting",
            title = "Salam & Sapaan Hangat",
            triggerKeyword = "halo, hai, assalamualaikum, selamat pagi, selamat siang, selamat sore, selamat malam, pagi, siang, sore, malam",
            keywords = listOf("halo", "hai", "assalamualaikum", "selamat pagi", "selamat siang", "selamat sore", "selamat malam", "pagi", "siang", "sore", "malam"),
            replyMessage = "Halo {sender_name}! 👋 Terima kasih telah menghubungi kami di GARLERIA 🇮🇩.\nAda yang bisa kami bantu seputar fitur aplikasi, kolaborasi tim, atau layanan hari ini?",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.GREETING,
            scope = AutoReplyScope.ALL_CHATS,
            isEnabled = true,
            priority = 10
        ),
        AutoReplyRule(
            id = "ar_hours",
            title = "Jam Operasional & Pelayanan",
            triggerKeyword = "jam buka, jam kerja, operasional, jadwal buka, buka jam, tutup jam, hari kerja",
            keywords = listOf("jam buka", "jam kerja", "operasional", "jadwal buka", "buka jam", "tutup jam", "hari kerja"),
            replyMessage = "⏰ Jam Operasional Resmi:\n• Senin – Jumat: 08.00 – 17.00 WIB\n• Sabtu: 09.00 – 15.00 WIB\n• Minggu & Hari Libur Nasional: Tutup\nPesan yang masuk di luar jam kerja akan kami respons segera pada jam operasional aktif berikutnya.",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.BUSINESS_HOURS,
            scope = AutoReplyScope.ALL_CHATS,
            isEnabled = true,
            priority = 8
        ),
        AutoReplyRule(
            id = "ar_price",
            title = "Daftar Harga & Tarif Layanan",
            triggerKeyword = "harga, biaya, pricelist, tarif, paket, bayar berapa, gratis",
            keywords = listOf("harga", "biaya", "pricelist", "tarif", "paket", "bayar berapa", "gratis"),
            replyMessage = "💰 Info Biaya Layanan:\n• Fitur chat, panggilan, dan task branch: 100% GRATIS!\n• Dompet Digital GARLERIA Pay: Bebas biaya transfer & scan QRIS (Rp 0).\n• Paket Enterprise Tim & Cloud Storage: Tersedia opsi kuota fleksibel di menu Hub Layanan.",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.FAQ,
            scope = AutoReplyScope.ALL_CHATS,
            isEnabled = true,
            priority = 7
        ),
        AutoReplyRule(
            id = "ar_payment",
            title = "Metode Pembayaran & QRIS",
            triggerKeyword = "bayar, pembayaran, qris, transfer, saldo, rekening, metode bayar",
            keywords = listOf("bayar", "pembayaran", "qris", "transfer", "saldo", "rekening", "metode bayar"),
            replyMessage = "💳 Metode Pembayaran yang Didukung:\n1. Scan QRIS Nasional (Semua Bank & Dompet Digital)\n2. Saldo Dompet GARLERIA Pay (Instan tanpa admin)\n3. Virtual Account & Transfer Bank (BCA, Mandiri, BRI, BNI)\nSemua transaksi aman dan langsung terverifikasi otomatis 🛡️.",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.PAYMENT,
            scope = AutoReplyScope.ALL_CHATS,
            isEnabled = true,
            priority = 6
        ),
        AutoReplyRule(
            id = "ar_location",
            title = "Alamat Kantor & Lokasi",
            triggerKeyword = "alamat, lokasi, kantor, posisi, dimana kantor, maps",
            keywords = listOf("alamat", "lokasi", "kantor", "posisi", "dimana kantor", "maps"),
            replyMessage = "📍 Lokasi Kantor Operasional:\nGARLERIA Digital Hub Nusantara, Lantai 4\nJl. Contoh Raya No. 1, Kota Contoh 10000\nGoogle Maps: https://maps.google.com/?q=Jl+Contoh+Raya",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.LOCATION,
            scope = AutoReplyScope.ALL_CHATS,
            isEnabled = true,
            priority = 5
        ),
        AutoReplyRule(
            id = "ar_support",
            title = "Kontak CS & Bantuan Darurat",
            triggerKeyword = "cs, admin, bantuan, help, komplain, kontak, call center",
            keywords = listOf("cs", "admin", "bantuan", "help", "komplain", "kontak", "call center"),
            replyMessage = "📞 Layanan Bantuan & Customer Support:\n• Call Center Bebas Pulsa: 0800-1-GARLERIA (742428)\n• WhatsApp Dukungan: +62 812-3456-7890\n• Email Resmi: support@helpdesk.example\nTim dukungan kami akan segera merespons pesan Anda!",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.SUPPORT,
            scope = AutoReplyScope.ALL_CHATS,
            isEnabled = true,
            priority = 5
        ),
        AutoReplyRule(
            id = "ar_order",
            title = "Format Pemesanan / Order",
            triggerKeyword = "pesan, cara order, format order, beli, checkout",
            keywords = listOf("pesan", "cara order", "format order", "beli", "checkout"),
            replyMessage = "🛍️ Format Pemesanan Cepat:\n• Nama Pemesan:\n• Nomor HP:\n• Alamat Lengkap Pengiriman:\n• Item & Jumlah Pesanan:\n• Catatan Tambahan:\nSilakan lengkapi format di atas agar pesanan Anda dapat segera kami proses 📦.",
            matchType = AutoReplyMatchType.CONTAINS,
            category = AutoReplyCategory.ORDER,
            scope = AutoReplyScope.ALL_CHATS,
            isEnabled = true,
            priority = 4
        )
    )
    /**
     * In each seeded rule, keywords is the triggerKeyword string split on ", ", for example "halo,
     * hai" becomes ["halo", "hai"]. Change both fields together so they stay in step. Under
     * CONTAINS, some triggers overlap. "bayar berapa" contains both the ar_price trigger "bayar
     * berapa" and the ar_payment trigger "bayar", with priorities 7 and 6. ar_location and
     * ar_support share priority 5.
     */
    internal val _autoReplyRules = MutableStateFlow(initialAutoReplies)
    val autoReplyRules = _autoReplyRules.asStateFlow()

    internal val _autoReplyEngineConfig = MutableStateFlow(AutoReplyEngineConfig())
    /**
     * Engine switches that evaluateAutoReplyRule reads. isEnabled turns matching off entirely,
     * cooldownSeconds spaces replies apart per conversation, and includeAutoReplyTag adds a label
     * line before the reply.
     */
    val autoReplyEngineConfig = _autoReplyEngineConfig.asStateFlow()

    // Cooldown map: ConversationId -> last auto reply timestamp in millis
    private val conversationCooldownMap = ConcurrentHashMap<String, Long>()

    // --- Campaign Blast Engine Data ---
    private val initialCampaigns = listOf(
        BroadcastCampaign(
            id = "camp_1",
            title = "Pengumuman Sprint Baru",
            messageText = "Selamat pagi tim! Hari ini sprint 7 hari untuk fitur Storage & Branch resmi dimulai. Mohon ceklist target masing-masing.",
            targetTag = "Tim Inti",
            targetContactCount = 4,
            sentAt = System.currentTimeMillis() - 86400000,
            deliveredCount = 4
        )
    )
    /**
     * The single seeded campaign shows a fully successful send, with deliveredCount equal to
     * targetContactCount (4 of 4).
     */
    private val _broadcastCampaigns = MutableStateFlow(initialCampaigns)
    val broadcastCampaigns = _broadcastCampaigns.asStateFlow()

    // --- Tag Kontak Kustom ---
    private val initialTags = listOf(
        ContactTag(id = "tag_1", name = "Pelanggan", colorHex = 0xFF00A884),
        ContactTag(id = "tag_2", name = "Warga", colorHex = 0xFF3B82F6),
        ContactTag(id = "tag_3", name = "Prospek", colorHex = 0xFFF59E0B),
        ContactTag(id = "tag_4", name = "Tim Inti", colorHex = 0xFF8B5CF6),
        ContactTag(id = "tag_5", name = "VIP", colorHex = 0xFFEF4444)
    )
    /**
     * Contact tags. Conversations store tag names, not ids, in contactTags, and
     * sendBroadcastCampaign matches by name, so two tags with the same name act as one.
     * addContactTag appends a tag without checking its name.
     */
    private val _contactTags = MutableStateFlow(initialTags)
    val contactTags = _contactTags.asStateFlow()

    // --- Webhook Events Configuration ---
    private val initialWebhooks = listOf(
        WebhookConfig(
            id = "wh_1",
            name = "Webhook CRM & ERP Perusahaan",
            endpointUrl = "https://api.crm.example/webhook/garleria-events",
            triggerEvent = "Pesan Masuk (on_message_received)",
            isEnabled = true,
            lastTriggeredAt = System.currentTimeMillis() - 600000,
            lastStatus = "200 OK"
        ),
        WebhookConfig(
            id = "wh_2",
            name = "Notifikasi Tugas Selesai Slack",
            endpointUrl = "https://hooks.slack.com/services/T00/B00/XXXX",
            triggerEvent = "Tugas Selesai (on_task_done)",
            isEnabled = true,
            lastTriggeredAt = System.currentTimeMillis() - 2700000,
            lastStatus = "200 OK"
        )
    )
    private val _webhooks = MutableStateFlow(initialWebhooks)
    /**
     * Outbound webhook targets. addWebhook prepends, and testWebhook records the time and status
     * of the latest ping.
     */
    val webhooks = _webhooks.asStateFlow()

    // --- Broadcast Message Sessions ---
    private val initialBroadcastHistory = listOf(
        BroadcastMessageSession(
            id = "bcast_init_1",
            title = "Pengumuman Rilis Fitur GARLERIA 📢",
            messageContent = "Halo rekan-rekan! Versi terbaru GARLERIA kini mendukung kompresi cerdas media, branch tugas kerja, dan utilitas pesan siaran massal. Selamat mencoba! 🇮🇩",
            messageType = MessageType.TEXT,
            recipients = listOf(
                BroadcastRecipient(defaultUsers.getOrNull(1) ?: defaultUsers[0], "conv_garleria_ai", BroadcastRecipientStatus.READ, 1.0f, "Dibaca oleh penerima 👁️", deliveredAt = System.currentTimeMillis() - 7_200_000L + 1200L, latencyMs = 320L),
                BroadcastRecipient(defaultUsers.getOrNull(2) ?: defaultUsers[0], "conv_umkm_nusantara", BroadcastRecipientStatus.DELIVERED, 1.0f, "Tersampaikan di perangkat tujuan ✓✓", deliveredAt = System.currentTimeMillis() - 7_200_000L + 2100L, latencyMs = 410L)
            ),
            status = BroadcastSessionStatus.COMPLETED,
            createdAt = System.currentTimeMillis() - 7_200_000L,
            startedAt = System.currentTimeMillis() - 7_200_000L,
            completedAt = System.currentTimeMillis() - 7_200_000L + 4200L
        )
    )
    /**
     * The sample session's start and finish are 4200 ms apart (now − 7_200_000 to now − 7_200_000
     * + 4200). Its recipients' deliveredAt offsets of 1200 and 2100 ms fall inside that window.
     * Each System.currentTimeMillis() call is separate, so createdAt, startedAt and completedAt can
     * differ from each other by a few milliseconds. The recipients use defaultUsers[1] and [2]
     * when those exist and otherwise fall back to defaultUsers[0], so defaultUsers must hold at
     * least one user or this initializer throws.
     */
    internal val _broadcastSessions = MutableStateFlow(initialBroadcastHistory)
    val broadcastSessions = _broadcastSessions.asStateFlow()

    // Broadcast session currently being sent, or null
    internal val _currentBroadcastSession = MutableStateFlow<BroadcastMessageSession?>(null)
    /**
     * The session shown while a broadcast runs. sendBroadcastMessage sets it. broadcastWorker and
     * updateRecipientStatus change it only when the session has the same id, and
     * cancelCurrentBroadcast or completion copies it into the history list.
     */
    val currentBroadcastSession = _currentBroadcastSession.asStateFlow()
    
    /**
     * Takes the context that the rest of the object needs and wires up inbound traffic. It has
     * three guarded stages: preferences, then the backend listener and three collectors, then
     * WebRTC. A failure in one stage does not stop the next. Each call launches another three
     * collectors on scope, and WebRTC is built only while webRTCManager is still null.
     */
    fun initialize(context: Context) {
        // Stored first, because the listener and the callbacks registered below read it when they
        // fire.
        appContext = context.applicationContext
        
        try {
            // These preferences share the garleria_prefs file with setThemeMode and
            // setBatikWallpaperConfig, which write the same keys this block reads.
            val prefs = context.getSharedPreferences("garleria_prefs", Context.MODE_PRIVATE)
            val themeStr = prefs.getString("app_theme_mode", AppThemeMode.SYSTEM.name)
            if (themeStr != null) {
                // valueOf throws on a saved name that is not an AppThemeMode constant. The
                // exception goes to the catch below, so the batik settings are then not loaded
                // either and both keep their defaults.
                _themeMode.value = AppThemeMode.valueOf(themeStr)
            }
            
            // Load saved batik wallpaper configurations
            val savedPaletteStr = prefs.getString("batik_palette", BatikPalette.SOGAN_KLASIK.name)
            val savedOpacityStr = prefs.getString("batik_opacity", BatikOpacity.SEIMBANG.name)
            val savedEnabled = prefs.getBoolean("batik_enabled", true)
            
            // Palette and opacity each get their own runCatching, so one stale name falls back by
            // itself. For example, a saved palette that is no longer in BatikPalette becomes
            // SOGAN_KLASIK while a valid saved opacity is still applied.
            _batikWallpaperConfig.value = BatikWallpaperConfig(
                palette = runCatching { BatikPalette.valueOf(savedPaletteStr ?: BatikPalette.SOGAN_KLASIK.name) }
                    .getOrDefault(BatikPalette.SOGAN_KLASIK),
                opacity = runCatching { BatikOpacity.valueOf(savedOpacityStr ?: BatikOpacity.SEIMBANG.name) }
                    .getOrDefault(BatikOpacity.SEIMBANG),
                isEnabled = savedEnabled
            )
        } catch (e: Exception) {
            // Ignore preference loading error
        }

        // Listener registration and the three collector launches share one try, so a registration
        // failure also skips the collectors.
        try {
            // Listen for incoming messages from the Erlang backend
            ErlangBackendManager.registerIncomingMessageListener { senderJid, text, target, mediaUrl, mediaMeta, mediaType, messageId ->
                // Play the incoming notification sound for all received messages
                appContext?.let { ctx ->
                    GarleriaSoundPlayer.playSignatureSound(ctx)
                }

                // The media type is compared in lowercase, so "Image" and "IMAGE" both give IMAGE.
                // A null or any other value, such as "audio", gives TEXT.
                val targetTypeStr = mediaType?.lowercase()
                val msgType = when (targetTypeStr) {
                    "image" -> id.garleria.android.data.model.MessageType.IMAGE
                    "video" -> id.garleria.android.data.model.MessageType.VIDEO
                    "file" -> id.garleria.android.data.model.MessageType.FILE
                    "voice" -> id.garleria.android.data.model.MessageType.VOICE
                    else -> MessageType.TEXT
                }

                // A jid's local part is the sender's user id, so "budi@host" gives "budi". An id
                // with no "@" is used whole.
                val senderId = senderJid.substringBefore("@")
                // An unknown sender is named by its bare id, so a frame from "budi@host" with no
                // matching user shows the name "budi".
                val senderName = availableUsers.find { it.id == senderId }?.displayName ?: senderId
                // Read when the frame arrives, so after a user switch, later frames are filed
                // under the new user's chats.
                val myId = _currentUser.value.id
                // A blank, "chat" or "default" target means a direct message. It is filed under
                // the chat this side keeps with the sender, or the 1-on-1 id built from both user ids.
                val effectiveTarget = if (target.isBlank() || target == "chat" || target == "default") {
                    // Example: sender "budi" with current user "user_me" builds
                    // "conv_p2p_budi_user_me". localConversationId then returns an existing chat
                    // with that id, or else any PRIVATE chat whose members include "budi". It
                    // falls back to the built id only when neither exists.
                    localConversationId(senderId, generate1On1ConversationId(myId, senderId))
                } else {
                    // A named target is kept unless this side already files that peer under
                    // another chat; in that case the local chat id wins.
                    localConversationId(senderId, target)
                }
                // The same message may also come over the chat socket: it is shown once
                if (_messagesByConversation.value[effectiveTarget].orEmpty().any { it.id == messageId }) {
                    // This return leaves only the current listener call, before any state changes.
                    return@registerIncomingMessageListener
                }

                // The message gets the local arrival time, not a server time, and DELIVERED
                // status. Empty media strings become null, so the UI sees no attachment.
                val message = Message(
                    id = messageId,
                    conversationId = effectiveTarget,
                    senderId = senderId,
                    senderName = senderName,
                    content = text,
                    type = msgType,
                    mediaUrl = mediaUrl?.takeIf { it.isNotEmpty() },
                    mediaMeta = mediaMeta?.takeIf { it.isNotEmpty() },
                    status = MessageStatus.DELIVERED,
                    timestamp = System.currentTimeMillis()
                )

                // Append the message to its conversation
                _messagesByConversation.update { currentMap ->
                    val list = currentMap[effectiveTarget] ?: emptyList()
                    // Adding a pair to the map replaces the whole list for that key. The old map
                    // and list stay unchanged for any collector still holding them.
                    currentMap + (effectiveTarget to (list + message))
                }

                // Update conversation last message metadata
                _conversations.update { list ->
                    val existingConv = list.find { it.id == effectiveTarget || (it.type == ConversationType.PRIVATE && it.memberIds.contains(senderId)) }
                    // A chat matches by id or, for PRIVATE chats, by membership, so a frame filed
                    // under a new id still updates the sender's existing direct chat. With no
                    // match, a new PRIVATE chat with one unread message goes in front and the list
                    // is re-sorted newest first.
                    if (existingConv == null) {
                        // The name and avatar come from the registry when a user's id matches the
                        // sender or the user's username equals senderName ignoring case. Otherwise
                        // the sender name and a stock avatar are used.
                        val knownUser = availableUsers.find { u -> u.id == senderId || u.username.equals(senderName, ignoreCase = true) }
                        val newConv = Conversation(
                            id = effectiveTarget,
                            type = ConversationType.PRIVATE,
                            name = knownUser?.displayName ?: senderName,
                            avatarUrl = knownUser?.avatarUrl ?: "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
                            lastMessage = text,
                            lastMessageTime = System.currentTimeMillis(),
                            lastMessageType = msgType,
                            lastMessageSenderId = senderId,
                            unreadCount = 1,
                            memberIds = listOf(myId, senderId)
                        )
                        (listOf(newConv) + list).sortedByDescending { it.lastMessageTime }
                    } else {
                        // The matched chat gets the new preview, time, type and sender, and its
                        // unread count goes up by one. The list is then re-sorted newest first, so
                        // this chat moves to the top.
                        list.map { c ->
                            if (c.id == existingConv.id) {
                                c.copy(
                                    lastMessage = text,
                                    lastMessageTime = System.currentTimeMillis(),
                                    lastMessageType = msgType,
                                    lastMessageSenderId = senderId,
                                    unreadCount = c.unreadCount + 1
                                )
                            } else c
                        }.sortedByDescending { it.lastMessageTime }
                    }
                }
                // Runs after both flows hold the message and its chat, so answerCustomerMessage
                // can find the conversation. The incoming id becomes the reply's quoted message.
                answerCustomerMessage(effectiveTarget, senderId, text, senderName, message.id)
            }

            scope.launch {
                // collectLatest receives the current list at once, so seeding runs for the list
                // held when initialize is called and again on every later registry change.
                _availableUsers.collectLatest { list ->
                    seedConversationsForUsers(list)
                }
            }
            
            scope.launch {
                // StateFlow replays the current user on collection. The backend therefore connects
                // at initialize for the profile held then, and again after every user change whose
                // id is not blank.
                currentUser.collectLatest { user ->
                    val id = user?.id
                    if (!id.isNullOrBlank()) {
                        // Connect to the backend; a signed-in user's own session is kept (one socket per user)
                        ErlangBackendManager.connect()
                        // Seed 1-on-1 chats on connect
                        seedConversationsForUsers(availableUsers)
                    }
                }
            }
            
            scope.launch {
                // Each time the chat socket reports CONNECTED, missing 1-on-1 chats are created
                // for the current registry.
                GarleriaWebSocketClient.getInstance().connectionState.collectLatest { state ->
                    if (state == ConnectionState.CONNECTED) {
                        seedConversationsForUsers(availableUsers)
                    }
                }
            }

        } catch (e: Exception) {
            // Ignore listener registration errors
        }

        // Initialize WebRTC
        if (webRTCManager == null) {
            try {
                // initialize and initLocalAudioTrack run before the callbacks are set. The manager
                // is assigned only after all of these succeed, so a failure leaves webRTCManager
                // null.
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
                            // Only CONNECTED is handled; other states leave the call as it is.
                            // When no call is active, the update keeps null.
                            _activeCall.update { call ->
                                call?.copy(statusText = "Tersambung", isConnected = true)
                            }
                        }
                    }
                }
                webRTCManager = serviceInstance
                // Initialize WebRTCAudioManager for call audio
                webRTCAudioManager = WebRTCAudioManager(context.applicationContext)
            } catch (e: Exception) {
                // After a failure both managers can stay null. The call controls use ?. calls, so
                // they then change only the on-screen state.
                Log.e(TAG, "Error initializing WebRTC components: ${e.message}", e)
            }
        }
    }
    
    /**
     * Merges server history into one chat. When every remote id is already known, local copies are
     * replaced by their remote versions in place. When at least one id is new, the new ones are
     * appended, duplicates are dropped and the list is sorted by timestamp, and known messages
     * keep their local versions. Example: local [a, b] and remote [b', c], where b' shares b's id,
     * gives [a, b, c] sorted, with the local b.
     */
    fun syncMessagesFromRemote(conversationId: String, remoteMessages: List<Message>) {
        // An empty batch changes nothing, so it cannot clear a chat.
        if (remoteMessages.isEmpty()) return
        
        _messagesByConversation.update { current ->
            val existingMessages = current[conversationId] ?: emptyList()
            val existingIds = existingMessages.map { it.id }.toSet()
            
            // Only append messages not yet present locally
            val newToAppend = remoteMessages.filter { it.id !in existingIds }
            // No id is new here, so the list keeps its order and length; only the contents of
            // matched messages change.
            if (newToAppend.isEmpty()) {
                // Replace existing messages with their remote versions
                val updatedList = existingMessages.map { localMsg ->
                    remoteMessages.find { it.id == localMsg.id } ?: localMsg
                }
                current + (conversationId to updatedList)
            } else {
                // Merge, drop duplicate ids and sort by timestamp
                val combined = (existingMessages + newToAppend).distinctBy { it.id }.sortedBy { it.timestamp }
                // distinctBy keeps the first copy of each id, and existing messages come first in
                // the sum, so local versions win in this branch. sortedBy is stable, so equal
                // timestamps keep their order.
                current + (conversationId to combined)
            }
        }
    }

    /**
     * Changes presence on the registry entry with this id; an unknown id leaves the list as it
     * was. The default text follows isOnline: "Online" when true and "Baru saja" when false.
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
        // An unknown id returns before any change. The text passed matches the defaults of
        // updateUserPresence, so a user who was online gets "Baru saja" and one who was offline
        // gets "Online".
        val targetUser = _availableUsers.value.find { it.id == userId } ?: return
        updateUserPresence(
            userId = userId,
            isOnline = !targetUser.isOnline,
            lastSeenText = if (!targetUser.isOnline) "Online" else "Baru saja"
        )
    }
    
    /**
     * A snapshot of the registry at the moment of reading, not a live view.
     */
    val availableUsers: List<User> get() = _availableUsers.value

    /**
     * Gives every user other than the current one a 1-on-1 conversation, creating only the missing
     * ones.
     */
    private fun seedConversationsForUsers(users: List<User>) {
        // The current user is read when this runs, so the seeded chats belong to whoever is signed
        // in at that moment. getOrCreateConversationWithUser skips users who already have a chat.
        users.filter { it.id != _currentUser.value.id }.forEach { getOrCreateConversationWithUser(it) }
    }

    fun getActiveWebRTCManager(): WebRTCManager? = webRTCManager

    /**
     * Helper untuk memperbarui status mode gelap (Dark Mode) aplikasi
     */
    fun setThemeMode(mode: AppThemeMode, context: Context? = appContext) {
        // The state changes before the write, so the theme applies even when no context is
        // available to save it. The default context argument is read at call time.
        _themeMode.value = mode
        try {
            // With neither a passed context nor appContext, the function returns here and the new
            // value stays in memory only.
            val ctx = context ?: appContext ?: return
            val prefs = ctx.getSharedPreferences("garleria_prefs", Context.MODE_PRIVATE)
            // apply writes the change asynchronously. The name written here is what initialize
            // reads back with valueOf.
            prefs.edit().putString("app_theme_mode", mode.name).apply()
        } catch (e: Exception) {
            // Preference write failures are ignored
        }
    }

    /**
     * Helper untuk memperbarui konfigurasi motif wallpaper batik
     */
    fun setBatikWallpaperConfig(config: BatikWallpaperConfig, context: Context? = appContext) {
        // Same pattern as setThemeMode: memory first, then the palette name, opacity name and flag
        // under the keys that initialize reads.
        _batikWallpaperConfig.value = config
        try {
            val ctx = context ?: appContext ?: return
            val prefs = ctx.getSharedPreferences("garleria_prefs", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("batik_palette", config.palette.name)
                .putString("batik_opacity", config.opacity.name)
                .putBoolean("batik_enabled", config.isEnabled)
                .apply()
        } catch (e: Exception) {
            // Preference write failures are ignored
        }
    }

    /**
     * Helper untuk memperoleh URL avatar dinamis dari pengguna berdasarkan ID atau nama tampilan
     */
    fun getUserAvatar(userId: String, fallbackName: String?): String? {
        // Searches the registry first, then the built-in profiles. A user matches by exact id, or
        // by display name ignoring case when fallbackName is given, and the first match in list
        // order wins. Example: an unknown id with fallback "admin demo" finds the first built-in
        // profile. Returns null when neither list matches.
        val foundUser = availableUsers.find { 
            it.id == userId || (fallbackName != null && it.displayName.equals(fallbackName, ignoreCase = true))
        }
        return foundUser?.avatarUrl ?: defaultUsers.find { 
            it.id == userId || (fallbackName != null && it.displayName.equals(fallbackName, ignoreCase = true))
        }?.avatarUrl
    }

    /**
     * Global message and conversation TTL in seconds. At 0, the loop below keeps every
     * conversation and every message that has no ephemeral duration of its own.
     */
    private object databaseModule { const val GLOBAL_MESSAGE_TTL_SECONDS = 0L }

    /**
     * Started once from init. Every 60 seconds it drops conversations older than the global TTL,
     * messages past their own ephemeral duration or the global TTL, and message lists with no
     * conversation. It writes both flows only when something changed, and it swallows errors in a
     * pass so the loop keeps running.
     */
    private fun startMnesiaTtlGarbageCollector() {
        scope.launch {
            while (true) {
                // The wait comes first, so the first pass runs a minute after start, and an
                // expired message can stay visible for up to about 60 seconds past its expiry.
                kotlinx.coroutines.delay(60_000) // Check TTL expiration every 60 seconds
                try {
                    val currentMillis = System.currentTimeMillis()
                    // Set from inside the mapValues lambda when any list shrinks, and below when
                    // any list is removed.
                    var changed = false
                    // A conversation is kept while the current time is before lastMessageTime plus
                    // the TTL; with a TTL of 0 it is kept.
                    val conversationsFilter: (Conversation) -> Boolean = { conversation ->
                        // A conversation carries no TTL of its own, so the global one applies.
                        val ttl = databaseModule.GLOBAL_MESSAGE_TTL_SECONDS
                        if (ttl == 0L) true // Persistent
                        else {
                            // Multiplying by 1000L does the math in Long, so large TTLs cannot
                            // overflow Int. For example, a TTL of 86400 gives expiresAt =
                            // timestamp + 86_400_000 ms.
                            val expiresAt = conversation.lastMessageTime + (ttl * 1000L)
                            currentMillis < expiresAt
                        }
                    }

                    // With the current TTL of 0, this keeps the whole list.
                    val effectiveConversations = _conversations.value.filter(conversationsFilter)

                    // Expire local messages based on conversation TTL or per-message overriding TTL
                    val updatedMessages = _messagesByConversation.value.mapValues { (convId, messageList) ->
                        // A message without its own (ephemeral) TTL falls back to the global one.
                        val defaultConvTtl = databaseModule.GLOBAL_MESSAGE_TTL_SECONDS
                        
                        // Example: a message with ephemeralDurationSeconds 3600 and timestamp T is
                        // kept until T + 3,600,000 ms and removed by the first pass after that. A
                        // message with 0 uses the global TTL and, while that is 0, is not removed
                        // here.
                        val filteredList = messageList.filter { message ->
                            val ttl = message.ephemeralDurationSeconds.takeIf { it > 0L } ?: defaultConvTtl
                            if (ttl == 0L) true // Keep alive forever
                            else {
                                val msgExpiresAt = message.timestamp + (ttl * 1000L)
                                currentMillis < msgExpiresAt
                            }
                        }
                        // Comparing sizes is enough, because filter can only remove entries.
                        if (filteredList.size != messageList.size) changed = true
                        filteredList
                    }.toMutableMap()

                    // Any conversations not in the effective conversations set are removed
                    val allRenderedConvIds = effectiveConversations.map { it.id }.toSet()
                    // Every chat key that is not in the conversation list is removed. Example:
                    // messages stored under "conv_x" are dropped on the next pass if no
                    // conversation has the id "conv_x".
                    val removedMessages = updatedMessages.keys.filter { it !in allRenderedConvIds }
                    removedMessages.forEach { convIdToRemove ->
                        updatedMessages.remove(convIdToRemove)
                        changed = true
                    }

                    // The size check also catches conversations that were removed while no message
                    // list changed.
                    if (changed || effectiveConversations.size != _conversations.value.size) {
                        _conversations.value = effectiveConversations
                        _messagesByConversation.value = updatedMessages
                    }
                } catch (e: Exception) {
                    // Errors are ignored so the collector keeps running
                }
            }
        }
    }

    /**
     * Called from init, before initialize has stored a context and while the registry is still
     * empty. Its availableUsers lookups therefore fall through to the built-in profiles or to
     * empty strings, and the TokenStore read is skipped. It builds seed data for every feature,
     * but the assignments at its end apply only part of it.
     */
    private fun seedInitialData() {
        // One timestamp serves all offsets, so the seeded items keep exact gaps between them. For
        // example, moment_1 is 40 minutes old and its two comments are 20 and 10 minutes old.
        val now = System.currentTimeMillis()
        // `3600000` is 60 × 60 × 1000 milliseconds, and `min` is 60 × 1000. For example, `2 *
        // hour` is 7,200,000 ms.
        val hour = 3600000L
        // `L` makes every product Long before it is added to `now`. The largest product here, `10
        // * 24 * hour`, is 864,000,000 and would still fit an Int. A longer offset such as 30
        // days (2,592,000,000) would exceed Int's 2,147,483,647 and wrap if written without `L`.
        val min = 60000L

        // 1. Init Conversations
        val initialConvs = listOf(
            Conversation(
                id = "conv_garleria_ai",
                type = ConversationType.AI_ASSISTANT,
                name = "GARLERIA Asisten AI 🤖",
                avatarUrl = "https://images.unsplash.com/photo-1618005182384-a83a8bd57fbe?w=200",
                lastMessage = "Halo Rakyat Indonesia! Ada yang bisa saya bantu hari ini? 🇮🇩",
                lastMessageTime = now - (1 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_garleria_ai",
                unreadCount = 0,
                isPinned = true,
                memberIds = listOf("user_me", "user_garleria_ai")
            ),
            Conversation(
                id = "conv_umkm_nusantara",
                type = ConversationType.OFFICIAL_ACCOUNT,
                name = "UMKM Nusantara Resmi 🇮🇩",
                avatarUrl = "https://images.unsplash.com/photo-1556742049-0a67c5574f73?w=200",
                lastMessage = "📢 Promo Festival UMKM Merdeka: Diskon 25% produk lokal se-Indonesia!",
                lastMessageTime = now - (12 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_umkm_nusantara",
                unreadCount = 1,
                isPinned = false,
                memberIds = listOf("user_me", "user_umkm_nusantara")
            ),
            Conversation(
                id = "conv_andi",
                type = ConversationType.PRIVATE,
                name = "Andi Pratama",
                avatarUrl = "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200",
                lastMessage = "Siap, kode arsitektur Socket.IO sudah saya review 👍",
                lastMessageTime = now - (5 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_andi",
                unreadCount = 0,
                isPinned = true,
                memberIds = listOf("user_me", "user_andi")
            ),
            Conversation(
                id = "conv_group_dev",
                type = ConversationType.GROUP,
                name = "Grup Tim Proyek Dev",
                avatarUrl = "https://images.unsplash.com/photo-1522071820081-009f0129c71c?w=200",
                lastMessage = "Citra: Desain Figma versi final sudah diunggah ya teman-teman",
                lastMessageTime = now - (25 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_citra",
                unreadCount = 2,
                isPinned = true,
                memberIds = listOf("user_me", "user_andi", "user_budi", "user_citra", "user_sarah"),
                adminIds = listOf("user_me", "user_andi")
            ),
            Conversation(
                id = "conv_team_garleria",
                type = ConversationType.TEAM,
                name = "Tim Sprint GARLERIA v2 (7 Hari)",
                avatarUrl = "https://images.unsplash.com/photo-1522071820081-009f0129c71c?w=200",
                lastMessage = "Andi: Checklist tugas branch kompresi lampiran sudah 60% selesai 🚀",
                lastMessageTime = now - (8 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_andi",
                unreadCount = 1,
                isPinned = true,
                memberIds = listOf("user_me", "user_andi", "user_citra", "user_budi"),
                adminIds = listOf("user_me"),
                teamMetadata = TeamMetadata(
                    leaderId = "user_me",
                    leaderName = "Rizky Hidayat",
                    durationDays = 7,
                    createdAt = now - (2 * 24 * hour), // 2 days age
                    expiresAt = now + (5 * 24 * hour), // 5 days left
                    isExpired = false,
                    projectGoal = "Rilis Fitur Killer: Obrolan Tim, Branch Checklist, Kompresi Lampiran & Shared Inbox",
                    members = listOf(
                        TeamMember("user_me", "Rizky Hidayat", "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200", TeamRole.LEADER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_andi", "Andi Pratama", "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200", TeamRole.MEMBER, MemberCommitment.SEVEN_DAYS),
                        TeamMember("user_citra", "Citra Lestari", "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_budi", "Budi Santoso", "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200", TeamRole.MEMBER, MemberCommitment.SEVEN_DAYS)
                    )
                ),
                contactTags = listOf("Tim Inti", "Prospek")
            ),
            Conversation(
                id = "conv_team_umkm",
                type = ConversationType.TEAM,
                name = "Tim Kampanye UMKM Digital 🇮🇩",
                avatarUrl = "https://images.unsplash.com/photo-1556761175-5973dc0f32e7?w=200",
                lastMessage = "Rizky: Katalog promosi 50 mitra binaan sudah siap diterbitkan 🚀",
                lastMessageTime = now - (18 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_me",
                unreadCount = 0,
                isPinned = false,
                memberIds = listOf("user_me", "user_andi", "user_citra", "user_sarah"),
                adminIds = listOf("user_me"),
                teamMetadata = TeamMetadata(
                    leaderId = "user_me",
                    leaderName = "Rizky Hidayat",
                    durationDays = 14,
                    createdAt = now - (4 * 24 * hour), // 4 days age
                    expiresAt = now + (10 * 24 * hour), // 10 days left
                    isExpired = false,
                    projectGoal = "Onboarding 50 UMKM baru, kurasi produk nusantara & peluncuran katalog",
                    members = listOf(
                        TeamMember("user_me", "Rizky Hidayat", "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200", TeamRole.LEADER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_andi", "Andi Pratama", "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_citra", "Citra Lestari", "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200", TeamRole.MEMBER, MemberCommitment.SEVEN_DAYS),
                        TeamMember("user_sarah", "Sarah Wijaya", "https://images.unsplash.com/photo-1544005313-94ddf0286df2?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN)
                    ),
                    1
                ),
                contactTags = listOf("UMKM", "Kampanye")
            ),
            Conversation(
                id = "conv_team_design",
                type = ConversationType.TEAM,
                name = "Tim Desain UI/UX & Momen 🎨",
                avatarUrl = "https://images.unsplash.com/photo-1542744173-8e7e53415bb0?w=200",
                lastMessage = "Citra: Sisa 2 hari masa aktif tim, mohon cek prototype Momen & Dompet!",
                lastMessageTime = now - (40 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_citra",
                unreadCount = 1,
                isPinned = false,
                memberIds = listOf("user_citra", "user_me", "user_budi"),
                adminIds = listOf("user_citra"),
                teamMetadata = TeamMetadata(
                    leaderId = "user_citra",
                    leaderName = "Citra Lestari",
                    durationDays = 7,
                    createdAt = now - (5 * 24 * hour), // 5 days age
                    expiresAt = now + (2 * 24 * hour), // 2 days LEFT (expires soon!)
                    isExpired = false,
                    projectGoal = "Finalisasi desain sistem Material 3 & prototipe interaktif",
                    members = listOf(
                        TeamMember("user_citra", "Citra Lestari", "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200", TeamRole.LEADER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_me", "Rizky Hidayat", "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_budi", "Budi Santoso", "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200", TeamRole.MEMBER, MemberCommitment.SEVEN_DAYS)
                    ),
                    0
                ),
                contactTags = listOf("Desain", "UI/UX")
            ),
            Conversation(
                id = "conv_team_nlp",
                type = ConversationType.TEAM,
                name = "Tim Riset NLP Dialek Daerah 🤖",
                avatarUrl = "https://images.unsplash.com/photo-1531482615713-2afd69097998?w=200",
                lastMessage = "Sistem GARLERIA: Masa aktif tim telah habis. Perpanjang untuk melanjutkan koordinasi.",
                lastMessageTime = now - (2 * 24 * hour),
                lastMessageType = MessageType.SYSTEM,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_andi",
                unreadCount = 0,
                isPinned = false,
                memberIds = listOf("user_andi", "user_me", "user_sarah"),
                adminIds = listOf("user_andi"),
                teamMetadata = TeamMetadata(
                    leaderId = "user_andi",
                    leaderName = "Andi Pratama",
                    durationDays = 7,
                    createdAt = now - (8 * 24 * hour), // 8 days age
                    expiresAt = now - (1 * 24 * hour), // expired YESTERDAY!
                    isExpired = true,
                    projectGoal = "Riset dataset Bahasa Jawa, Sunda & Minang untuk bot asisten UMKM",
                    members = listOf(
                        TeamMember("user_andi", "Andi Pratama", "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200", TeamRole.LEADER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_me", "Rizky Hidayat", "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN),
                        TeamMember("user_sarah", "Sarah Wijaya", "https://images.unsplash.com/photo-1544005313-94ddf0286df2?w=200", TeamRole.MEMBER, MemberCommitment.FOLLOW_ADMIN)
                    ),
                    0
                ),
                contactTags = listOf("Riset", "AI")
            ),
            Conversation(
                id = "conv_shared_inbox_cs",
                type = ConversationType.PRIVATE,
                name = "CS Layanan Pengguna GARLERIA",
                avatarUrl = "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
                lastMessage = "Halo kak, bagaimana cara integrasi Webhook dan auto-reply di toko saya?",
                lastMessageTime = now - (15 * min),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.DELIVERED,
                lastMessageSenderId = "user_dika",
                unreadCount = 1,
                isSharedInbox = true,
                sharedInboxAssignedAdmin = "Andi Pratama",
                contactTags = listOf("Pelanggan", "VIP")
            ),
            Conversation(
                id = "conv_budi",
                type = ConversationType.PRIVATE,
                name = "Budi Santoso",
                avatarUrl = "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200",
                lastMessage = "Voice note (0:18)",
                lastMessageTime = now - (2 * hour),
                lastMessageType = MessageType.VOICE,
                lastMessageStatus = MessageStatus.DELIVERED,
                lastMessageSenderId = "user_budi",
                unreadCount = 1,
                memberIds = listOf("user_me", "user_budi")
            ),
            Conversation(
                id = "conv_citra",
                type = ConversationType.PRIVATE,
                name = "Citra Lestari",
                avatarUrl = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                lastMessage = "Dokumen: SRS_ChatFlow_v2.pdf (2.4 MB)",
                lastMessageTime = now - (5 * hour),
                lastMessageType = MessageType.FILE,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_citra",
                unreadCount = 0,
                memberIds = listOf("user_me", "user_citra")
            ),
            Conversation(
                id = "conv_dika",
                type = ConversationType.PRIVATE,
                name = "Dika Ramadhan",
                avatarUrl = "https://images.unsplash.com/photo-1500648767791-00dcc994a43e?w=200",
                lastMessage = "Nanti sore kita uji coba panggilan video WebRTC ya",
                lastMessageTime = now - (26 * hour),
                lastMessageType = MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "user_me",
                unreadCount = 0,
                memberIds = listOf("user_me", "user_dika")
            ),
            Conversation(
                id = "conv_group_android",
                type = ConversationType.GROUP,
                name = "Komunitas Android Indonesia",
                avatarUrl = "https://images.unsplash.com/photo-1607604276583-eef5d076aa5f?w=200",
                lastMessage = "Budi bergabung ke grup",
                lastMessageTime = now - (48 * hour),
                lastMessageType = MessageType.SYSTEM,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = "system",
                unreadCount = 0,
                memberIds = listOf("user_me", "user_andi", "user_budi", "user_citra", "user_dika", "user_sarah"),
                adminIds = listOf("user_andi")
            )
        )

        // 2. Init Messages by Conversation
        val messagesMap = mutableMapOf<String, List<Message>>()

        // GARLERIA AI
        messagesMap["conv_garleria_ai"] = listOf(
            Message(
                id = "ai_m1",
                conversationId = "conv_garleria_ai",
                senderId = "user_garleria_ai",
                senderName = "GARLERIA Asisten AI 🤖",
                content = "Halo Rizky! Selamat datang di GARLERIA Asisten Pintar 🇮🇩\n\nSaya siap membantu kebutuhan harian Anda:\n• 💡 Tanya jawab, tips bisnis UMKM & hukum digital\n• 🍜 Rekomendasi kuliner nusantara & destinasi wisata\n• 💰 Perhitungan pengeluaran, split bill & tips GARLERIA Pay\n• 📝 Rangkum catatan atau buat draf pesan resmi\n\nAda yang bisa saya bantu sekarang?",
                type = MessageType.TEXT,
                timestamp = now - (20 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "ai_m2",
                conversationId = "conv_garleria_ai",
                senderId = "user_me",
                senderName = "Anda",
                content = "Bisa rekomendasikan kuliner enak di Yogyakarta yang mendukung pembayaran QRIS?",
                type = MessageType.TEXT,
                timestamp = now - (5 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "ai_m3",
                conversationId = "conv_garleria_ai",
                senderId = "user_garleria_ai",
                senderName = "GARLERIA Asisten AI 🤖",
                content = "Tentu! Rekomendasi kuliner legendaris di Jogja dengan pembayaran digital QRIS GARLERIA Pay:\n\n1. 🍲 Gudeg Yu Djum Wijilan 167 - Cita rasa manis gurih otentik\n2. 🥩 Sate Klathak Pak Pong Bantul - Ditusuk jeruji besi khas, empuk dan lezat\n3. ☕ Kopi Jos Angkringan Lik Man - Sensasi kopi arang membara dekat Stasiun Tugu\n4. 🥟 Bakpia Kukus Tugu Jogja - Oleh-oleh favorit kekinian\n\nSemua merchant di atas sudah menerima scan QRIS langsung dari saldo GARLERIA Pay Anda tanpa biaya admin! 🇮🇩",
                type = MessageType.TEXT,
                timestamp = now - (1 * min),
                status = MessageStatus.READ
            )
        )

        // UMKM Resmi Chat
        messagesMap["conv_umkm_nusantara"] = listOf(
            Message(
                id = "umkm_m1",
                conversationId = "conv_umkm_nusantara",
                senderId = "user_umkm_nusantara",
                senderName = "UMKM Nusantara Resmi 🇮🇩",
                content = "Selamat datang di Akun Resmi UMKM Nusantara! Mari bersama kita majukan produk asli Indonesia dan dukung wirausaha lokal 🇮🇩",
                type = MessageType.TEXT,
                timestamp = now - (2 * hour),
                status = MessageStatus.READ
            ),
            Message(
                id = "umkm_m2",
                conversationId = "conv_umkm_nusantara",
                senderId = "user_umkm_nusantara",
                senderName = "UMKM Nusantara Resmi 🇮🇩",
                content = "📢 Promo Festival UMKM Merdeka: Diskon 25% produk lokal se-Indonesia! Gunakan kupon 'BANGGALOKAL' saat checkout di Mini Program Warung Nusantara.",
                type = MessageType.TEXT,
                timestamp = now - (12 * min),
                status = MessageStatus.READ
            )
        )

        // Andi Private Chat
        messagesMap["conv_andi"] = listOf(
            Message(
                id = "m1",
                conversationId = "conv_andi",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                content = "Halo Rizky! Gimana progres aplikasi ChatFlow?",
                type = MessageType.TEXT,
                timestamp = now - (45 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "m2",
                conversationId = "conv_andi",
                senderId = "user_me",
                senderName = "Anda",
                content = "Halo Andi! Sudah selesai implementasi real-time message bus, group chat, dan media attachment.",
                type = MessageType.TEXT,
                timestamp = now - (40 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "m3",
                conversationId = "conv_andi",
                senderId = "user_me",
                senderName = "Anda",
                content = "Ini mockup UI terbaru yang sudah dipoles rapi:",
                type = MessageType.IMAGE,
                mediaUrl = "https://images.unsplash.com/photo-1618005182384-a83a8bd57fbe?w=600",
                mediaMeta = "1080x1920 • 450 KB",
                mediaMetadata = MediaMetadata(
                    fileName = "mockup_garleria_ui.jpg",
                    fileSize = 460800,
                    fileSizeFormatted = "450 KB",
                    mimeType = "image/jpeg",
                    width = 1080,
                    height = 1920
                ),
                timestamp = now - (38 * min),
                status = MessageStatus.READ,
                reactions = listOf(
                    Reaction(emoji = "🔥", userId = "user_andi", userName = "Andi Pratama"),
                    Reaction(emoji = "❤️", userId = "user_me", userName = "Anda")
                )
            ),
            Message(
                id = "m3_vid",
                conversationId = "conv_andi",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                content = "Rekaman video demo interaksi aplikasi GARLERIA:",
                type = MessageType.VIDEO,
                mediaUrl = "https://images.unsplash.com/photo-1536240478700-b869070f9279?w=600",
                mediaMeta = "0:30 • 4.8 MB",
                mediaMetadata = MediaMetadata(
                    fileName = "demo_garleria_preview.mp4",
                    fileSize = 5033164,
                    fileSizeFormatted = "4.8 MB",
                    mimeType = "video/mp4",
                    durationMs = 30000L,
                    durationFormatted = "0:30",
                    width = 1920,
                    height = 1080,
                    thumbnailUrl = "https://images.unsplash.com/photo-1536240478700-b869070f9279?w=600"
                ),
                timestamp = now - (30 * min),
                status = MessageStatus.READ
            ),
            Message(
                id = "m4",
                conversationId = "conv_andi",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                content = "Keren banget! Tampilannya bersih dan responsif seperti WhatsApp & Telegram.",
                type = MessageType.TEXT,
                timestamp = now - (20 * min),
                status = MessageStatus.READ,
                replyToId = "m3",
                replyToContent = "Ini mockup UI terbaru yang sudah dipoles rapi:",
                replyToSender = "Anda"
            ),
            Message(
                id = "m5",
                conversationId = "conv_andi",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                content = "Siap, kode arsitektur Socket.IO sudah saya review 👍",
                type = MessageType.TEXT,
                timestamp = now - (5 * min),
                status = MessageStatus.READ,
                reactions = listOf(
                    Reaction(emoji = "👍", userId = "user_me", userName = "Anda")
                )
            )
        )

        // Group Chat
        messagesMap["conv_group_dev"] = listOf(
            Message(
                id = "gm0",
                conversationId = "conv_group_dev",
                senderId = "system",
                senderName = "Sistem",
                content = "Andi Pratama membuat grup \"Grup Tim Proyek Dev\"",
                type = MessageType.SYSTEM,
                timestamp = now - (2 * hour)
            ),
            Message(
                id = "gm1",
                conversationId = "conv_group_dev",
                senderId = "user_andi",
                senderName = "Andi Pratama",
                senderAvatarUrl = "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200",
                content = "Halo semua tim, selamat datang di channel koordinasi sprint ChatFlow!",
                type = MessageType.TEXT,
                timestamp = now - (90 * min)
            ),
            Message(
                id = "gm2",
                conversationId = "conv_group_dev",
                senderId = "user_budi",
                senderName = "Budi Santoso",
                senderAvatarUrl = "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200",
                content = "Halo mas Andi, backend endpoint JWT & Socket.IO server sudah siap diuji.",
                type = MessageType.TEXT,
                timestamp = now - (60 * min)
            ),
            Message(
                id = "gm3",
                conversationId = "conv_group_dev",
                senderId = "user_citra",
                senderName = "Citra Lestari",
                senderAvatarUrl = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                content = "Desain Figma versi final sudah diunggah ya teman-teman",
                type = MessageType.TEXT,
                reactions = listOf(
                    Reaction(emoji = "👏", userId = "user_andi", userName = "Andi Pratama"),
                    Reaction(emoji = "🚀", userId = "user_budi", userName = "Budi Santoso")
                ),
                timestamp = now - (25 * min)
            )
        )

        // Budi Chat (Voice Message)
        messagesMap["conv_budi"] = listOf(
            Message(
                id = "bm1",
                conversationId = "conv_budi",
                senderId = "user_me",
                senderName = "Anda",
                content = "Budi, apakah voice note dan kompresi audio sudah optimal?",
                type = MessageType.TEXT,
                timestamp = now - (3 * hour),
                status = MessageStatus.READ
            ),
            Message(
                id = "bm2",
                conversationId = "conv_budi",
                senderId = "user_budi",
                senderName = "Budi Santoso",
                content = "Sudah mas! Ini rekaman tes voice note dari microphone:",
                type = MessageType.VOICE,
                mediaMeta = "0:18 • 128 kbps",
                timestamp = now - (2 * hour),
                status = MessageStatus.DELIVERED
            )
        )

        // Citra Chat (File / Doc)
        messagesMap["conv_citra"] = listOf(
            Message(
                id = "cm1",
                conversationId = "conv_citra",
                senderId = "user_citra",
                senderName = "Citra Lestari",
                content = "SRS_ChatFlow_v2.pdf",
                type = MessageType.FILE,
                mediaUrl = "SRS_ChatFlow_v2.pdf",
                mediaMeta = "2.4 MB • Dokumen PDF",
                mediaMetadata = MediaMetadata(
                    fileName = "SRS_ChatFlow_v2.pdf",
                    fileSize = 2516582,
                    fileSizeFormatted = "2.4 MB",
                    mimeType = "application/pdf",
                    pageCount = 8
                ),
                timestamp = now - (5 * hour),
                status = MessageStatus.READ
            )
        )

        // 3. Init Status Stories (24 hours)
        val initialStatuses = listOf(
            StatusStory(
                id = "s1",
                userId = "user_me",
                userName = "Status Saya",
                userAvatar = availableUsers.getOrNull(0)?.avatarUrl ?: (defaultUsers.getOrNull(0)?.avatarUrl ?: ""),
                textCaption = "Membangun ChatFlow native dengan Jetpack Compose! ✨",
                backgroundGradient = 0,
                timestamp = now - (30 * min),
                expiresAt = now - (30 * min) + (24 * hour),
                isViewed = true,
                viewersCount = 3,
                viewerNames = listOf("Andi Pratama", "Citra Lestari", "Budi Santoso")
            ),
            StatusStory(
                id = "s2",
                userId = "user_andi",
                userName = "Andi Pratama",
                userAvatar = availableUsers.getOrNull(1)?.avatarUrl ?: (defaultUsers.getOrNull(1)?.avatarUrl ?: ""),
                textCaption = "Hari yang produktif dengan Kotlin Coroutines & Flow! 💻☕",
                backgroundGradient = 1,
                timestamp = now - (45 * min),
                expiresAt = now - (45 * min) + (24 * hour),
                isViewed = false
            ),
            StatusStory(
                id = "s3",
                userId = "user_citra",
                userName = "Citra Lestari",
                userAvatar = availableUsers.getOrNull(3)?.avatarUrl ?: (defaultUsers.getOrNull(3)?.avatarUrl ?: ""),
                textCaption = "Suasana sore di kafe lokal Jakarta Selatan ☕🌿",
                imageUrl = "https://images.unsplash.com/photo-1501339847302-ac426a4a7cbb?w=800",
                backgroundGradient = 2,
                timestamp = now - (3 * hour),
                expiresAt = now - (3 * hour) + (24 * hour),
                isViewed = false
            ),
            StatusStory(
                id = "s4",
                userId = "user_budi",
                userName = "Budi Santoso",
                userAvatar = availableUsers.getOrNull(2)?.avatarUrl ?: (defaultUsers.getOrNull(2)?.avatarUrl ?: ""),
                textCaption = "Coffee break sebelum rilis versi 1.0 ☕",
                backgroundGradient = 3,
                timestamp = now - (7 * hour),
                expiresAt = now - (7 * hour) + (24 * hour),
                isViewed = false
            ),
            StatusStory(
                id = "s5",
                userId = "user_dewi",
                userName = "Dewi Sartika",
                userAvatar = availableUsers.getOrNull(4)?.avatarUrl ?: (defaultUsers.getOrNull(4)?.avatarUrl ?: ""),
                textCaption = "Senja di Pantai Kuta bersama keluarga 🌅",
                imageUrl = "https://images.unsplash.com/photo-1518495973542-4542c06a5843?w=800",
                backgroundGradient = 4,
                timestamp = now - (11 * hour),
                expiresAt = now - (11 * hour) + (24 * hour),
                isViewed = false
            )
        )

        // 4. Init Calls Records
        val initialCalls = listOf(
            CallRecord(
                id = "c1",
                contactName = "Andi Pratama",
                contactAvatar = availableUsers.getOrNull(1)?.avatarUrl ?: (defaultUsers.getOrNull(1)?.avatarUrl ?: ""),
                type = CallType.VOICE,
                isIncoming = false,
                isMissed = false,
                timestamp = now - (2 * hour),
                durationText = "5m 12s"
            ),
            CallRecord(
                id = "c2",
                contactName = "Citra Lestari",
                contactAvatar = availableUsers.getOrNull(3)?.avatarUrl ?: (defaultUsers.getOrNull(3)?.avatarUrl ?: ""),
                type = CallType.VIDEO,
                isIncoming = true,
                isMissed = false,
                timestamp = now - (8 * hour),
                durationText = "14m 30s"
            ),
            CallRecord(
                id = "c3",
                contactName = "Budi Santoso",
                contactAvatar = availableUsers.getOrNull(4)?.avatarUrl ?: (defaultUsers.getOrNull(4)?.avatarUrl ?: ""),
                type = CallType.VOICE,
                isIncoming = false,
                isMissed = true,
                timestamp = now - (24 * hour),
                durationText = "Tak terjawab"
            )
        )

        // 5. Init Wallet Transactions
        val initialTxs = listOf(
            WalletTransaction(
                id = "tx1",
                type = TransactionType.TOP_UP,
                title = "Top-Up BCA Virtual Account",
                subtitle = "BCA VA 88081234567890",
                amount = 1000000.0,
                isDebit = false,
                timestamp = now - (2 * hour)
            ),
            WalletTransaction(
                id = "tx2",
                type = TransactionType.QRIS_PAY,
                title = "Bayar QRIS - Sate Khas Senayan",
                subtitle = "NMID: ID1020038491823",
                amount = 85000.0,
                isDebit = true,
                timestamp = now - (5 * hour)
            ),
            WalletTransaction(
                id = "tx3",
                type = TransactionType.RED_PACKET,
                title = "Bagi THR Berkah Merdeka (5 Amplop)",
                subtitle = "Amplop Merah Digital GARLERIA 🇮🇩",
                amount = 250000.0,
                isDebit = true,
                timestamp = now - (26 * hour)
            ),
            WalletTransaction(
                id = "tx4",
                type = TransactionType.TRANSFER,
                title = "Transfer ke Andi Pratama",
                subtitle = "Catatan: Bayar sewa server sprint",
                amount = 150000.0,
                isDebit = true,
                timestamp = now - (48 * hour)
            ),
            WalletTransaction(
                id = "tx5",
                type = TransactionType.SPLIT_BILL,
                title = "Patungan Makan Tim Proyek Dev",
                subtitle = "Dari Budi Santoso & Citra",
                amount = 75000.0,
                isDebit = false,
                timestamp = now - (72 * hour)
            )
        )

        // 6. Init Moments Timeline
        val initialMoments = listOf(
            MomentPost(
                id = "moment_1",
                authorId = "user_andi",
                authorName = "Andi Pratama",
                authorAvatar = "https://images.unsplash.com/photo-1539571696357-5a69c17a67c6?w=200",
                content = "Menikmati kopi sore di Sabang, Jakarta Pusat sembari menyelesaikan arsitektur aplikasi GARLERIA 🇮🇩. Bangga karya anak bangsa!",
                mediaUrl = "https://images.unsplash.com/photo-1501339847302-ac426a4a7cbb?w=800",
                timestamp = now - (40 * min),
                likesCount = 14,
                isLikedByMe = true,
                comments = listOf(
                    MomentComment(
                        id = "c_1",
                        authorName = "Budi Santoso",
                        authorAvatar = "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200",
                        content = "Mantap mas Andi, jangan lupa coba pisang gorengnya! 🍌☕",
                        timestamp = now - (20 * min)
                    ),
                    MomentComment(
                        id = "c_2",
                        authorName = "Citra Lestari",
                        authorAvatar = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                        content = "Keren! Semangat rilis versi 1.0! 🚀",
                        timestamp = now - (10 * min)
                    )
                ),
                location = "Jl. Sabang, Jakarta Pusat",
                latitude = -6.1834,
                longitude = 106.8251,
                expiresAt = now - (40 * min) + (24 * hour)
            ),
            MomentPost(
                id = "moment_3",
                authorId = "user_sarah",
                authorName = "Sarah Wijaya",
                authorAvatar = "https://images.unsplash.com/photo-1438761681033-6461ffad8d80?w=200",
                content = "Makan siang bareng tim dev di warung padang legendaris. Bayar praktis langsung scan QRIS di GARLERIA Pay, tanpa repot cari uang kembalian!",
                mediaUrl = "https://images.unsplash.com/photo-1504674900247-0877df9cc836?w=800",
                timestamp = now - (6 * hour),
                likesCount = 22,
                isLikedByMe = true,
                comments = emptyList(),
                location = "RM Padang Merdeka, Gambir",
                latitude = -6.1764,
                longitude = 106.8290,
                expiresAt = now - (6 * hour) + (24 * hour)
            ),
            MomentPost(
                id = "moment_menteng",
                authorId = "user_budi",
                authorName = "Budi Santoso",
                authorAvatar = "https://images.unsplash.com/photo-1507003211169-0a1dd7228f2d?w=200",
                content = "Suasana teduh sore ini di Taman Suropati Menteng. Udara sejuk dan asri di tengah hiruk pikuk ibu kota 🌳☕",
                mediaUrl = "https://images.unsplash.com/photo-1519331379826-f10be5486c6f?w=800",
                timestamp = now - (2 * hour),
                likesCount = 18,
                isLikedByMe = false,
                comments = emptyList(),
                location = "Taman Suropati, Menteng",
                latitude = -6.1994,
                longitude = 106.8326,
                expiresAt = now - (2 * hour) + (24 * hour)
            ),
            MomentPost(
                id = "moment_2",
                authorId = "user_citra",
                authorName = "Citra Lestari",
                authorAvatar = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                content = "Desain sistem GARLERIA resmi selesai! Menggabungkan identitas nusantara dengan kemudahan navigasi modern. Mulai dari obrolan, linimasa momen, sampai dompet digital GARLERIA Pay. 🇮🇩✨",
                mediaUrl = "https://images.unsplash.com/photo-1581291518857-4e27b48ff24e?w=800",
                timestamp = now - (3 * hour),
                likesCount = 29,
                isLikedByMe = false,
                comments = listOf(
                    MomentComment(
                        id = "c_3",
                        authorName = "Rizky Hidayat",
                        authorAvatar = "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
                        content = "Desainnya jempolan dan sangat nyaman di mata 👍",
                        timestamp = now - (2 * hour)
                    )
                ),
                location = "Jl. Braga, Bandung",
                latitude = -6.9175,
                longitude = 107.6098,
                expiresAt = now - (3 * hour) + (24 * hour)
            )
        )

        // 7. Init Mini Programs (Aplikasi Nusantara Modern)
        val initialMiniPrograms = listOf(
            MiniProgram(
                id = "mp_warung",
                name = "Warung Nusantara",
                category = "Kuliner & UMKM",
                iconEmoji = "🍲",
                description = "Pesan makanan & minuman khas nusantara langsung dari UMKM lokal terdekat. Bayar cepat pakai GARLERIA Pay.",
                rating = 4.9f,
                developer = "PT Nusantara Digital UMKM",
                0
            ),
            MiniProgram(
                id = "mp_tiket",
                name = "Tiket Kereta & Wisata",
                category = "Transportasi",
                iconEmoji = "🚆",
                description = "Pemesanan tiket kereta KAI, bus antar-kota, dan tiket destinasi wisata nusantara tanpa antre.",
                rating = 4.8f,
                developer = "KAI Mitra Indonesia",
                1
            ),
            MiniProgram(
                id = "mp_ppob",
                name = "PLN & Pulsa Murah",
                category = "Utilitas & Tagihan",
                iconEmoji = "⚡",
                description = "Beli token listrik PLN, bayar BPJS, PDAM, dan isi ulang pulsa all operator dengan harga agen.",
                rating = 4.9f,
                developer = "GARLERIA Utilitas Nasional",
                2
            ),
            MiniProgram(
                id = "mp_game",
                name = "Nusantara XO Battle (Tic Tac Toe)",
                category = "Game Multiplayer",
                iconEmoji = "🎮",
                description = "Mainkan game klasik Tic Tac Toe (XO Battle) interaktif dan menangkan poin reward GARLERIA.",
                rating = 4.8f,
                developer = "Studio Kreatif Merdeka",
                3
            ),
            MiniProgram(
                id = "mp_kurir",
                name = "Kurir & Logistik Kilat",
                category = "Pengiriman",
                iconEmoji = "📦",
                description = "Kirim paket sameday & instan ke seluruh penjuru kota dengan jemput paket gratis.",
                rating = 4.8f,
                developer = "Logistik Rakyat",
                0
            )
        )

        // 8. Init Hub Partners
        val initialHubPartners = listOf(
            HubPartner(
                id = "partner_warung",
                name = "Warung Bu Siti Nusantara",
                garleriaUsername = "@warung_busiti",
                userId = "user_warung_busiti",
                category = "Kuliner & Makanan",
                description = "Spesialis masakan nusantara dengan resep otentik warisan keluarga. Rendang sapi empuk, rawon daging suramadu, dan ayam betutu bali segar setiap hari.",
                address = "Jl. Sabang No. 18, Menteng, Jakarta Pusat",
                phone = "+62 812-8899-0011",
                avatarUrl = "https://images.unsplash.com/photo-1555396273-367ea4eb4db5?w=200",
                rating = 4.9f,
                reviewCount = 342,
                operatingHours = "09.00 - 21.30 WIB",
                isVerified = true,
                catalog = listOf(
                    PartnerCatalogItem("wb_1", "Rendang Daging Sapi Spesial Komplit", 35000.0, "Daging sapi pilihan dimasak perlahan 8 jam dengan santan kelapa asli dan rempah Minang otentik.", "Makanan Utama"),
                    PartnerCatalogItem("wb_2", "Rawon Daging Suramadu + Sambal Terasi", 30000.0, "Kuah kluwek hitam pekat gurih berpadu tauge segar, telur asin, dan potongan daging sapi empuk.", "Makanan Utama"),
                    PartnerCatalogItem("wb_3", "Ayam Betutu Gilimanuk Khas Bali", 32000.0, "Ayam ungkep bumbu base genep dengan rasa pedas gurih meresap sampai ke tulang.", "Makanan Utama"),
                    PartnerCatalogItem("wb_4", "Es Cendol Dawet Ayu Nangka", 12000.0, "Dawet tepung beras lembut dengan gula kelapa aren asli dan santan kelapa wangi pandan.", "Minuman Segar")
                )
            ),
            HubPartner(
                id = "partner_batik",
                name = "Batik Barokah Solo",
                garleriaUsername = "@batik_barokah",
                userId = "user_batik_barokah",
                category = "Fashion & Batik",
                description = "Pengrajin batik asli Solo terdaftar. Menyediakan busana pria & wanita, kemeja batik tulis, gamis sutra, serta seragam kantor UMKM.",
                address = "Kawasan Pasar Klewer Blok B No. 12, Solo, Jawa Tengah",
                phone = "+62 813-2233-4455",
                avatarUrl = "https://images.unsplash.com/photo-1607083206869-4c7672e72a8a?w=200",
                rating = 4.9f,
                reviewCount = 198,
                operatingHours = "08.30 - 17.00 WIB",
                isVerified = true,
                catalog = listOf(
                    PartnerCatalogItem("bb_1", "Kemeja Batik Tulis Parang Barong", 150000.0, "Katun primisima premium dengan lapisan furing lembut, motif Parang Barong klasik elegan.", "Pria"),
                    PartnerCatalogItem("bb_2", "Gamis Batik Sutra Halus Primisima", 220000.0, "Gamis kombinasi motif sogan Solo dengan bahan jatuh dan adem untuk acara formal.", "Wanita"),
                    PartnerCatalogItem("bb_3", "Kain Jarik Tradisional Motif Kawung", 85000.0, "Kain panjang 2,2 meter cocok untuk bawahan kebaya atau sarung seremonial adat.", "Kain Tradisional")
                )
            ),
            HubPartner(
                id = "partner_kopi",
                name = "Kedai Kopi Gayo Serambi",
                garleriaUsername = "@kopi_gayo",
                userId = "user_kopi_gayo",
                category = "Kopi & Kafe",
                description = "Roastery biji kopi arabika pilihan dari petani lokal dataran tinggi Gayo Aceh. Roasting mingguan untuk aroma dan kesegaran maksimal.",
                address = "Jl. Bener Meriah KM 4, Takengon, Aceh Tengah",
                phone = "+62 852-7788-9911",
                avatarUrl = "https://images.unsplash.com/photo-1501339847302-ac426a4a7cbb?w=200",
                rating = 4.8f,
                reviewCount = 267,
                operatingHours = "08.00 - 22.00 WIB",
                isVerified = true,
                catalog = listOf(
                    PartnerCatalogItem("kg_1", "Arabika Gayo Single Origin 250gr", 65000.0, "Notes rempah, cokelat karamel, acidity lembut. Tersedia biji atau bubuk halus/sedang/kasar.", "Biji Kopi"),
                    PartnerCatalogItem("kg_2", "Robusta Takengon Roast Bean 500gr", 55000.0, "Kopi pekat body tebal dengan crema melimpah untuk espresso atau kopi susu kekinian.", "Biji Kopi"),
                    PartnerCatalogItem("kg_3", "Cold Brew Konsentrat Kemasan 500ml", 35000.0, "Ekstraksi dingin 16 jam, siap diminum dingin atau dicampur susu segar.", "Ready to Drink")
                )
            ),
            HubPartner(
                id = "partner_kai",
                name = "KAI Mitra Resmi Nusantara",
                garleriaUsername = "@kai_official",
                userId = "user_kai_official",
                category = "Transportasi & Tiket",
                description = "Layanan pemesanan dan konsultasi tiket kereta api antarkota serta tiket wisata nusantara resmi berlisensi.",
                address = "Stasiun Gambir Lantai 2, Jakarta Pusat",
                phone = "+62 811-1211-1121",
                avatarUrl = "https://images.unsplash.com/photo-1474487548417-781cb71495f3?w=200",
                rating = 4.8f,
                reviewCount = 520,
                operatingHours = "24 Jam Operasional",
                isVerified = true,
                catalog = listOf(
                    PartnerCatalogItem("kai_1", "Tiket Argo Parahyangan (Gambir - Bandung)", 150000.0, "Perjalanan kereta eksekutif dengan panorama pegunungan Priangan yang asri.", "Kereta Eksekutif"),
                    PartnerCatalogItem("kai_2", "Tiket Progo (Pasar Senen - Lempuyangan Solo)", 180000.0, "Kereta ekonomi nyaman ber-AC untuk rute Jakarta menuju Yogyakarta & Solo.", "Kereta Antarkota")
                )
            ),
            HubPartner(
                id = "partner_pln",
                name = "PLN & Pulsa Nusantara",
                garleriaUsername = "@pln_nusantara",
                userId = "user_pln_nusantara",
                category = "Jasa & Utilitas",
                description = "Layanan isi ulang token listrik PLN, pembayaran PDAM, BPJS, dan pulsa kuota all operator 24 jam dengan CS langsung di GARLERIA.",
                address = "Sentra Bisnis Graha Nusantara Lt. 3, Jakarta",
                phone = "+62 811-9900-1122",
                avatarUrl = "https://images.unsplash.com/photo-1473341304170-971dccb5ac1e?w=200",
                rating = 4.9f,
                reviewCount = 410,
                operatingHours = "24 Jam Non-Stop",
                isVerified = true,
                catalog = listOf(
                    PartnerCatalogItem("pln_1", "Token Listrik PLN Prabayar Rp 50.000", 51500.0, "Nomor token 20 digit dikirim langsung ke chat dalam 5 detik setelah konfirmasi.", "Token PLN"),
                    PartnerCatalogItem("pln_2", "Paket Data All Operator 25 GB Unlimited", 65000.0, "Kuota internet utama tanpa pembagian waktu, aktif 30 hari penuh.", "Pulsa & Data")
                )
            ),
            HubPartner(
                id = "partner_logistik",
                name = "Logistik Kilat Rakyat",
                garleriaUsername = "@logistik_rakyat",
                userId = "user_logistik_rakyat",
                category = "Logistik & Ekspedisi",
                description = "Layanan penjemputan paket sameday & logistik antarkota khusus mendukung distribusi produk UMKM nusantara.",
                address = "Hub Logistik Barat No. 8, Cengkareng, Jakarta Barat",
                phone = "+62 812-3344-5566",
                avatarUrl = "https://images.unsplash.com/photo-1586528116311-ad8dd3c8310d?w=200",
                rating = 4.8f,
                reviewCount = 185,
                operatingHours = "07.30 - 20.00 WIB",
                isVerified = true,
                catalog = listOf(
                    PartnerCatalogItem("log_1", "Pengiriman Sameday Dalam Kota (Max 5kg)", 15000.0, "Paket dijemput langsung ke lokasi toko/rumah dan sampai hari yang sama.", "Kurir Instan"),
                    PartnerCatalogItem("log_2", "Layanan Kargo Muatan Berat UMKM (Per 10kg)", 45000.0, "Ongkir ekonomis pengiriman barang dagangan dan konveksi antarkota.", "Kargo UMKM")
                )
            )
        )

        // The stored session token is read but does not change what is seeded.
        if (appContext?.let { TokenStore(it).getToken() } == null) {
        }

        // Conversations, messages, stories and calls start empty; the rest gets the lists built above.
        _conversations.value = emptyList()
        _messagesByConversation.value = emptyMap()
        _statusStories.value = emptyList()
        _callRecords.value = emptyList()
        // Entries run newest first, from two hours ago to three days ago, which matches the
        // prepend order the wallet writers keep.
        _walletTransactions.value = initialTxs
        // Seeded posts are not in timestamp order: they are 40 minutes, 6 hours, 2 hours and 3
        // hours old. Each expires 24 hours after its own timestamp, so the oldest leaves
        // getMomentsWithinGeofence5Km about 18 hours after seeding.
        _moments.value = initialMoments
        _miniPrograms.value = initialMiniPrograms
        // openChatWithPartner uses the partner userIds set here to find or create each partner's
        // user.
        _hubPartners.value = initialHubPartners
    }

    /**
     * Sets the current user without adding it to the registry. The collector in initialize then
     * connects and seeds chats for that user when its id is not blank.
     */
    fun switchActiveUser(user: User) {
        _currentUser.value = user
    }

    /**
     * Fields that are blank or whitespace-only keep their old values, and the others are trimmed.
     * The change reaches the current user, the registry entry with the same id and the sender name
     * on every message that user sent. Conversation names, moments and stories are not changed.
     */
    fun updateProfile(displayName: String, bio: String, phone: String, avatarUrl: String) {
        val current = _currentUser.value
        val nDisplay = displayName.trim().takeIf { it.isNotEmpty() } ?: current.displayName
        val nBio = bio.trim().takeIf { it.isNotEmpty() } ?: current.bio
        val nPhone = phone.trim().takeIf { it.isNotEmpty() } ?: current.phone
        val nAvatar = avatarUrl.trim().takeIf { it.isNotEmpty() } ?: current.avatarUrl

        val updatedUser = current.copy(
            displayName = nDisplay,
            bio = nBio,
            phone = nPhone,
            avatarUrl = nAvatar
        )

        // Update active user
        _currentUser.value = updatedUser

        // Update in available users registry
        _availableUsers.update { list ->
            list.map { if (it.id == updatedUser.id) updatedUser else it }
        }

        // Update sender name in historical messages
        _messagesByConversation.update { map ->
            map.mapValues { (_, msgs) ->
                msgs.map { msg ->
                    if (msg.senderId == updatedUser.id) {
                        msg.copy(senderName = nDisplay)
                    } else msg
                }
            }
        }
    }


    /**
     * Accepts any trimmed string of at least 16 characters; the characters themselves are not
     * checked. Example: a 15-character value returns false and changes nothing. The verified flag
     * is set to faceVerified, so a call with false stores the number but marks the user unverified
     * with no verification time.
     */
    fun verifyUserIdentity(nik: String, faceVerified: Boolean = true): Boolean {
        val current = _currentUser.value
        val cleanNik = nik.trim()
        if (cleanNik.length < 16) return false // NIK must be at least 16 characters

        val updatedUser = current.copy(
            isIdentityVerified = faceVerified,
            nik = cleanNik,
            faceVerifiedAt = if (faceVerified) System.currentTimeMillis() else null
        )

        // The current user and the registry entry are written together, so a lookup by id sees the
        // same flags and number.
        _currentUser.value = updatedUser
        _availableUsers.update { list ->
            list.map { if (it.id == updatedUser.id) updatedUser else it }
        }
        return true
    }

    /**
     * Signs in by finding an existing user or creating one. The first registry user becomes
     * current if its username or display name equals the trimmed identifier ignoring case, or its
     * phone or id equals it exactly. Otherwise a new user with a random id is registered and made
     * current.
     */
    fun login(identifier: String, displayName: String? = null, phone: String? = null, avatarUrl: String? = null): User {
        val cleanId = identifier.trim()
        val existingUser = _availableUsers.value.find {
            it.username.equals(cleanId, ignoreCase = true) ||
                it.phone == cleanId ||
                it.id == cleanId ||
                it.displayName.equals(cleanId, ignoreCase = true)
        }

        if (existingUser != null) {
            // An existing user is made current exactly as stored; the display name, phone and
            // avatar arguments are ignored in this case.
            _currentUser.value = existingUser
            return existingUser
        }

        // Auto-generate details for new user
        val generatedUsername = cleanId.lowercase().replace(" ", "_").replace("+", "")
        // The username is the identifier lowercased, with spaces turned into underscores and plus
        // signs removed, so "+62 Budi S" gives "62_budi_s". A blank display name argument falls
        // back to the identifier itself.
        val generatedDisplayName = displayName?.trim()?.takeIf { it.isNotEmpty() } ?: cleanId
        // An identifier that starts with "+" or is made only of digits and dashes becomes the
        // phone, so "0812-3456" is the phone while "budi" gets the constant fallback number. An
        // empty identifier passes the digit test, because all returns true on an empty string.
        val generatedPhone = phone?.trim()?.takeIf { it.isNotEmpty() } ?: if (cleanId.startsWith("+") || cleanId.all { it.isDigit() || it == '-' }) cleanId else "+62 812-9988-7766"
        val generatedAvatarUrl = avatarUrl?.trim()?.takeIf { it.isNotEmpty() } ?: ""

        // The id is "user_" plus the first six characters of a random UUID.
        val newUser = User(
            id = "user_" + UUID.randomUUID().toString().take(6),
            username = generatedUsername,
            displayName = generatedDisplayName,
            avatarUrl = generatedAvatarUrl,
            bio = "Pengguna baru GARLERIA 🇮🇩",
            phone = generatedPhone,
            isOnline = true,
            lastSeenText = "Online"
        )

        // The new user is registered first and then made current.
        _availableUsers.update { list -> list + newUser }
        _currentUser.value = newUser
        return newUser
    }

    /**
     * Sinkronisasi sesi Erlang/OTP BEAM ke dalam Repository GARLERIA.
     */
    fun loginWithErlang(session: id.garleria.android.data.erlang.ErlangSession): User {
        // Makes the backend session the current user. A non-blank token connects the chat
        // WebSocket, starts a contact sync and replaces the local auto-reply rules with the
        // server's. A registry user with the session's id or username is refreshed in place.
        // Otherwise a new user is made: a real session then replaces the registry and empties
        // chats, messages, stories and calls, while a guest or mock session is added beside the
        // existing users.
        val generatedId = session.userId
        val email = session.jid
        val displayName = session.displayName
        // The avatar is set to empty for both new and refreshed users, and new users get a
        // constant phone number.
        val avatarUrl = ""
        val generatedPhone = "+62 812-3456-7890"

        // Pastikan WebSocket client Bearer token menyala setelah login backend berhasil.
        if (session.authToken.isNotBlank()) {
            try {
                // A connect failure is logged, and the contact sync and rule load still start.
                id.garleria.android.data.network.GarleriaWebSocketClient.getInstance().connect(session.authToken)
            } catch (e: Exception) {
                Log.e(TAG, "Error connecting GarleriaWebSocketClient in loginWithErlang: ${e.message}", e)
            }
            syncContactsFromErlang(session.authToken, generatedId)
            // The signed-in user's auto-reply rules are the ones the server keeps for them
            _autoReplyRules.value = emptyList()
            // The list is emptied first, so the server's rules replace the local presets instead
            // of mixing with them.
            scope.launch { loadAutoReplyRules(session.authToken) }
        }

        // Check if user already exists in registry
        val existingUser = _availableUsers.value.find { it.id == generatedId || it.username == session.username }
        if (existingUser != null) {
            val updated = existingUser.copy(
                displayName = displayName,
                avatarUrl = avatarUrl,
                bio = "Erlang/OTP BEAM Node (${session.nodeName}) ⚡",
                isOnline = true,
                lastSeenText = "Online (BEAM)",
                email = email
            )
            // The refreshed entry replaces the old one in the registry, at the same position,
            // before it becomes current.
            _availableUsers.update { list -> list.map { if (it.id == existingUser.id) updated else it } }
            _currentUser.value = updated
            return updated
        } else {
            val newUser = User(
                id = generatedId,
                username = session.username,
                displayName = displayName,
                avatarUrl = avatarUrl,
                bio = "Erlang/OTP BEAM Node (${session.nodeName}) ⚡",
                phone = generatedPhone,
                isOnline = true,
                lastSeenText = "Online (BEAM)",
                email = email
            )
            if (!session.isGuestOrMock) {
                // A real session leaves the new user as the only registry entry, so the registry
                // collector in initialize has no other users to seed chats for until more are
                // added.
                _availableUsers.value = listOf(newUser)
                _conversations.value = emptyList()
                _messagesByConversation.value = emptyMap()
                _statusStories.value = emptyList()
                _callRecords.value = emptyList()
            } else {
                _availableUsers.update { list -> list + newUser }
            }
            _currentUser.value = newUser
            return newUser
        }
    }

    /**
     * Sinkronisasi kontak otomatis dari REST API Erlang BEAM Node.
     */
    fun syncContactsFromErlang(token: String, currentUserId: String) {
        // Logs only the token's length. A blank token returns before anything is launched.
        // Otherwise the work runs on Dispatchers.IO, and any exception is logged rather than
        // thrown to the caller.
        Log.d(TAG, "syncContactsFromErlang START: user=$currentUserId tokenLen=${token.length}")
        if (token.isBlank()) {
            Log.w(TAG, "syncContactsFromErlang SKIP: token blank")
            return
        }
        scope.launch(Dispatchers.IO) {
            try {
                syncContactsFromErlangWork(token, currentUserId)
            } catch (e: Exception) {
                Log.e(TAG, "Error sinkronisasi kontak dari Erlang: ${e.message}", e)
            }
        }
    }

    /**
     * Membersihkan data dummy lama: hanya pengguna aktif yang disisakan.
     */
    fun clearDummyData() {
        // Leaves the current user as the only registry entry and empties chats, messages, stories
        // and call history. Wallet, moments, rules and the outbox are not touched.
        val curr = _currentUser.value
        _availableUsers.value = listOf(curr)
        _conversations.value = emptyList()
        _messagesByConversation.value = emptyMap()
        _statusStories.value = emptyList()
        _callRecords.value = emptyList()
    }

    fun getUnauthenticatedUser(): User = unauthenticatedUser

    /**
     * Disconnects the backend, clears the saved session when a context is passed, and switches to
     * the guest profile, which becomes the only registry entry. Chats, messages, stories and calls
     * are emptied, while wallet, moments and the outbox keep their contents.
     */
    fun logout(context: android.content.Context? = null) {
        // Putus koneksi ke backend Erlang.
        id.garleria.android.data.erlang.ErlangBackendManager.disconnect()
        // Hapus sesi yang tersimpan di TokenStore.
        context?.let { id.garleria.android.data.network.TokenStore(it).clearSession() }
        _currentUser.value = unauthenticatedUser
        _availableUsers.value = listOf(unauthenticatedUser)
        _conversations.value = emptyList()
        _messagesByConversation.value = emptyMap()
        _statusStories.value = emptyList()
        _callRecords.value = emptyList()
    }

    /**
     * Sends one message from the current user. In order, it builds the message with SENDING
     * status, plays the send tone, queues it in the outbox, appends it to the chat, pushes it on
     * the WebSocket to the chat's other member and refreshes the chat preview. When online it then
     * launches sendChatRemote and notifyRecipient; offline it stops with the message still queued.
     */
    fun sendMessage(
        conversationId: String,
        content: String,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        mediaMeta: String? = null,
        replyToMessageId: String? = null,
        replyToContent: String? = null,
        replyToSenderName: String? = null,
        mediaMetadata: MediaMetadata? = null
    ) {
        val user = _currentUser.value

        // "msg_" plus eight characters of a random UUID. The socket frame, sendChatRemote and the
        // outbox all carry this id, so later acks and status changes find the message by it.
        val newMessageId = "msg_${UUID.randomUUID().toString().take(8)}"
        val now = System.currentTimeMillis()

        // Metadata that the caller passes is used as given. Otherwise text and system messages get
        // none, and media types get a MIME type, file name, size label, duration and page count
        // derived from the type, the content, the URL and the mediaMeta label.
        val effectiveMetadata = mediaMetadata ?: run {
            if (type == MessageType.TEXT || type == MessageType.SYSTEM) {
                null
            } else {
                val mime = when (type) {
                    MessageType.IMAGE -> "image/jpeg"
                    MessageType.VIDEO -> "video/mp4"
                    MessageType.FILE -> {
                        // A PDF is detected by the content or the URL ending in .pdf in any case;
                        // any other file is application/octet-stream.
                        if (content.endsWith(".pdf", true) || mediaUrl?.endsWith(".pdf", true) == true) {
                            "application/pdf"
                        } else {
                            "application/octet-stream"
                        }
                    }
                    MessageType.VOICE -> "audio/m4a"
                    else -> null
                }

                // File messages carry their file name as content. Other media take the last path
                // segment of the URL, so ".../media/clip.mp4" gives "clip.mp4".
                val fName = if (type == MessageType.FILE) content else mediaUrl?.substringAfterLast('/')
                // The size label is the trimmed text after the last bullet, so "0:18 • 128 kbps"
                // gives "128 kbps". A label with no bullet is used whole.
                val fSize = mediaMeta?.substringAfterLast("•")?.trim() ?: mediaMeta
                // Every PDF gets a page count of 8 here.
                val pCount = if (mime == "application/pdf") 8 else null
                // For video and voice, the duration label is the trimmed text before the first
                // bullet, so the example above gives "0:18".
                val durLabel = if (type == MessageType.VIDEO || type == MessageType.VOICE) {
                    mediaMeta?.substringBefore("•")?.trim()
                } else null
                // Durations are set to 30 s for video and 15 s for voice, whatever the label says.
                val durMs = if (type == MessageType.VIDEO) 30000L else if (type == MessageType.VOICE) 15000L else null
                // A video's own URL doubles as its thumbnail URL.
                val vUrl = if (type == MessageType.VIDEO) mediaUrl else null

                MediaMetadata(
                    fileName = fName,
                    fileSizeFormatted = fSize,
                    mimeType = mime,
                    durationMs = durMs,
                    durationFormatted = durLabel,
                    thumbnailUrl = vUrl,
                    pageCount = pCount
                )
            }
        }
        
        // Check conversation ephemeral timer
        val convItem = _conversations.value.find { it.id == conversationId }
        // The chat's ephemeral timer applies to each new message. Example: a timer of 3600 seconds
        // gives expiresAt = now + 3,600,000 ms, and the TTL loop removes the message on its first
        // pass after that. A chat that is not in the list, or one whose timer is 0, gives a normal
        // message.
        val isEphemeralActive = (convItem?.ephemeralDurationSeconds ?: 0L) > 0L
        val defaultEphemeralDuration = convItem?.ephemeralDurationSeconds ?: 0L
        val ephemeralExpiry = if (isEphemeralActive) now + defaultEphemeralDuration * 1000L else null
        
        val newMsg = Message(
            id = newMessageId,
            conversationId = conversationId,
            senderId = user.id,
            senderName = user.displayName,
            senderAvatarUrl = user.avatarUrl,
            content = content,
            type = type,
            mediaUrl = mediaUrl,
            mediaMeta = mediaMeta,
            mediaMetadata = effectiveMetadata,
            replyToId = replyToMessageId,
            replyToContent = replyToContent,
            replyToSender = replyToSenderName,
            timestamp = now,
            isEphemeral = isEphemeralActive,
            ephemeralDurationSeconds = defaultEphemeralDuration,
            expiresAt = ephemeralExpiry,
            status = MessageStatus.SENDING
        )

        // Optimistic sent sound
        playMessageSendTone()

        // Outbox & queuing:
        addToOutbox(newMsg)

        // 1. Optimistically insert into messages list in RAM
        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            // The message is appended even when the conversation id is not in the conversation
            // list. In that case the preview update below finds nothing to change.
            map + (conversationId to (list + newMsg))
        }

        // 2. Resolve recipient user to send remote real-time message to server/peer
        val recipientUserId = convItem?.memberIds?.find { it != user.id }

        // 3. Send real-time message to peer via WebSocket client instantly
        // With no other member found, no socket send happens, but the message still stays in the
        // list and the outbox.
        if (recipientUserId != null) {
            val wsClient = GarleriaWebSocketClient.getInstance()
            // Voice, location, contact and system messages go on the wire as "text".
            val typeStr = when (type) {
                MessageType.IMAGE -> "image"
                MessageType.VIDEO -> "video"
                MessageType.FILE -> "file"
                else -> "text"
            }
            // The frame's conversationId argument carries the recipient's user id, which is the
            // first member in memberIds other than the sender, not the chat id. The other fields
            // pass through as given.
            wsClient.sendChatMessage(
                conversationId = recipientUserId,
                text = content,
                messageId = newMessageId,
                type = typeStr,
                mediaUrl = mediaUrl,
                mediaMeta = mediaMeta
            )
        }

        // 5. Update Inbox summaries with last message row and status indicator updates
        val previewMsgText = when (type) {
            // Preview strings by type. Media types add an emoji and a label, and file and voice
            // previews show mediaMeta instead of the content.
            MessageType.TEXT -> content
            MessageType.IMAGE -> "📷 Foto: $content"
            MessageType.VIDEO -> "🎥 Video: $content"
            MessageType.FILE -> "📄 Dokumen: $mediaMeta"
            MessageType.VOICE -> "🎤 Pesan Suara ($mediaMeta)"
            MessageType.LOCATION -> "📍 Lokasi: $content"
            MessageType.CONTACT -> "👤 Kontak: $content"
            MessageType.SYSTEM -> content
        }

        // Only the chat with this id changes. The list is then sorted newest first, so that chat
        // moves to the top whether or not it is pinned.
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) {
                    // While offline the preview gets an outbox prefix. The status stays SENDING
                    // until the server acks the message (AckCollector).
                    conv.copy(
                        lastMessage = if (_isNetworkOnline.value) previewMsgText else "🕒 [Outbox] $previewMsgText",
                        lastMessageTime = now,
                        lastMessageType = type,
                        lastMessageStatus = MessageStatus.SENDING,
                        lastMessageSenderId = user.id
                    )
                } else conv
            }.sortedByDescending { it.lastMessageTime }
        }

        // 5. Outbox flow: if offline, the message stays queued as SENDING and we return.
        if (!_isNetworkOnline.value) {
            // Nothing remote is launched while offline. flushOutboxQueue sends the queued copy
            // when setNetworkOnline sees the network return.
            return
        }

        // The remote send and the recipient notification run as two independent coroutines, with
        // no order between them.
        scope.launch {
            sendChatRemote(conversationId, content, newMessageId)
        }

        scope.launch {
            notifyRecipient(conversationId, newMessageId, user, type, content, previewMsgText)
        }


    }

    /**
     * Picks a canned reply from the first branch that matches, in the order written: assistant
     * chats by keyword, then the official UMKM account, then media types, then common words, and
     * finally one of four lines chosen at random. Example: for the assistant, "Halo, apa itu
     * QRIS?" hits the "apa itu" test first and gets the introduction, not the payment answer,
     * because that test comes before "qris".
     */
    internal fun generateSmartReply(
        incomingContent: String,
        incomingType: MessageType,
        convName: String,
        senderName: String
    ): String {
        // Only the message text is lowercased. Sender and conversation names are matched as
        // written, so the case of "GARLERIA Asisten AI" matters.
        val text = incomingContent.lowercase()
        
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
            // Word tests use contains, so parts of longer words match as well; "bisanya" hits
            // "bisa".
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
                // random uses Kotlin's default Random, so repeated calls can return the same line.
                listOf(
                    "Siap, terima kasih infonya! Segera saya follow-up ya.",
                    "Oke mantap, nanti saya kabari lagi begitu ada update terbaru.",
                    "Baik, sepakat dengan poin tersebut 👍",
                    "Noted! Nanti kita bahas lagi bareng tim."
                ).random()
            }
        }
    }

    /**
     * Sets the status of the message with this id. An unknown message leaves the list unchanged,
     * while an unknown conversation id adds an empty list under that id.
     */
    internal fun updateMessageStatus(conversationId: String, messageId: String, status: MessageStatus) {
        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            val updated = list.map { msg ->
                if (msg.id == messageId) msg.copy(status = status) else msg
            }
            map + (conversationId to updated)
        }
    }

    /**
     * Plays a 35 ms beep on the system stream at volume 60 on ToneGenerator's 0–100 scale, then
     * hands the generator to playToneAsync on scope. If the generator cannot be created, the
     * constructor throws here and the send continues without sound.
     */
    fun playMessageSendTone() {
        try {
            val toneGen = ToneGenerator(AudioManager.STREAM_SYSTEM, 60)
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP2, 35)
            scope.launch {
                playToneAsync(toneGen)
            }
        } catch (e: Exception) {
            // Tone playback is optional; ignore audio failures
        }
    }

    /**
     * Idempotent by id: queuing an id that is already present leaves the queue as it is, so
     * retries do not add duplicate entries.
     */
    fun addToOutbox(message: Message) {
        _outboxQueue.update { list ->
            if (list.any { it.id == message.id }) list else list + message
        }
    }

    /**
     * Drops every queued message with this id; an unknown id changes nothing.
     */
    fun removeFromOutbox(messageId: String) {
        _outboxQueue.update { currentQueue ->
            currentQueue.filter { it.id != messageId }
        }
    }

    fun flushOutboxQueue() {
        // The queue is read once here, so messages queued after this call are not part of this
        // flush.
        val currentQueue = _outboxQueue.value
        if (currentQueue.isEmpty()) return

        // The flush runs on scope with the snapshot taken above.
        scope.launch { flushOutboxQueueBlock(currentQueue) }
    }

    fun setNetworkOnline(online: Boolean) {
        // Example: going from false to true flushes the outbox. Going from true to true, or any
        // change to false, does not.
        val wasOffline = !_isNetworkOnline.value
        _isNetworkOnline.value = online
        if (online && wasOffline) {
            flushOutboxQueue()
        }
    }

    /**
     * Flips the flag through setNetworkOnline, so switching back on also flushes.
     */
    fun toggleNetworkOnline() {
        setNetworkOnline(!_isNetworkOnline.value)
    }

    // Load the next page of moments
    fun loadNextMomentsPage() {
        // A load that is still marked as running returns here without starting another.
        if (_isMomentsLoadingMore.value) return

        // Set before the launch, so a second call made before the load starts is a no-op too.
        _isMomentsLoadingMore.value = true
        scope.launch { loadNextMomentsPageBlock() }
    }

    fun resetMomentsPagination() {
        _momentsPage.value = 1
    }

    // Retry sending a failed message
    fun retrySendMessage(conversationId: String, messageId: String) {
        // A missing chat or message returns without any change. The stored message is resent as it
        // is, with its original id, content and timestamp.
        val messages = _messagesByConversation.value[conversationId] ?: return
        val msg = messages.find { it.id == messageId } ?: return

        // Mark as sending again
        updateMessageStatus(conversationId, messageId, MessageStatus.SENDING)
        addToOutbox(msg) // Enqueue to outbox again

        // Play the send tone
        playMessageSendTone()

        // Resend in the background
        scope.launch { retrySendMessageBlock(conversationId, msg, messageId) }
    }

    /**
     * Shows the typing flag and action on the chat's summary locally and sends the same state to
     * the backend. A send failure leaves the local change in place. sendTypingStatus below does
     * only the send.
     */
    fun setTypingStatus(
        conversationId: String,
        isTyping: Boolean,
        typingName: String?,
        action: String = "typing"
    ) {
        _conversations.update { list ->
            list.map {
                if (it.id == conversationId) {
                    it.copy(
                        isTyping = isTyping,
                        typingUserName = typingName,
                        typingAction = action
                    )
                } else {
                    it
                }
            }
        }
        try {
            id.garleria.android.data.erlang.ErlangBackendManager.sendTypingStatus(conversationId, isTyping, action)
        } catch (e: Exception) {
            // Ignore typing write failures
        }
    }

    /**
     * Backend-only variant: local summaries are not changed, and failures are ignored.
     */
    fun sendTypingStatus(conversationId: String, isTyping: Boolean, action: String = "typing") {
        try {
            id.garleria.android.data.erlang.ErlangBackendManager.sendTypingStatus(conversationId, isTyping, action)
        } catch (e: Exception){

        }
    }

    // --- Reactions engine ---
    fun toggleReaction(conversationId: String, messageId: String, emoji: String) {
        // Each user holds at most one reaction per message. Tapping the same emoji again removes
        // it, and a different emoji replaces the old one. Example: with 👍 set, tapping ❤️ gives
        // [❤️] and reports an add; tapping ❤️ again gives [] and reports a removal.
        val activeUser = _currentUser.value
        // Written inside the update lambda. update can run its lambda more than once under
        // contention, and the value from the successful run is the one sent. When no message has
        // this id, the value stays true.
        var isAdding = true

        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            val updatedList = list.map { m ->
                if (m.id == messageId) {
                    val existingIndex = m.reactions.indexOfFirst {
                        it.userId == activeUser.id && it.emoji == emoji
                    }
                    val newReactions = if (existingIndex != -1) {
                        isAdding = false
                        // Cabut kembali reaksi jika sudah di-pull/nyala
                        m.reactions.filterNot {
                            it.userId == activeUser.id && it.emoji == emoji
                        }
                    } else {
                        isAdding = true
                        // Man-purge emosi silang lama sebelum membubuhi emosi terpilih yang baru
                        val purged = m.reactions.filter { it.userId != activeUser.id }
                        // Other users' reactions stay, and the new one is appended at the end.
                        purged + Reaction(emoji = emoji, userId = activeUser.id, userName = activeUser.displayName)
                    }
                    m.copy(reactions = newReactions)
                } else {
                    m
                }
            }
            map + (conversationId to updatedList)
        }

        // Push update reaksi ke backend Erlang
        try {
            // The backend gets the emoji and the add/remove flag after the local change. A failure
            // here is ignored and leaves the local state as changed.
            id.garleria.android.data.erlang.ErlangBackendManager.sendMessageReaction(conversationId, messageId, emoji, isAdding)
        } catch (e: Exception) { }
    }

    // --- Ketik Ulang Pesan ---
    fun editMessage(conversationId: String, messageId: String, newContent: String) {
        // The text is trimmed, and a blank edit is ignored rather than clearing the message.
        val text = newContent.trim()
        if (text.isEmpty()) return

        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            val updatedList = list.map { m ->
                if (m.id == messageId) {
                    m.copy(content = text, isEdited = true)
                } else {
                    m
                }
            }
            map + (conversationId to updatedList)
        }

        // Sync the conversation preview if the edited message is the latest one
        val updatedList = _messagesByConversation.value[conversationId] ?: emptyList()
        // The preview follows only when the edited message is the last in the list. Its time
        // becomes now, but the list is not re-sorted.
        val latest = updatedList.lastOrNull()
        if (latest != null && latest.id == messageId) {
            _conversations.update { list ->
                list.map {
                    if (it.id == conversationId) {
                        it.copy(lastMessage = text, lastMessageTime = System.currentTimeMillis())
                    } else {
                        it
                    }
                }
            }
        }
    }

    // --- Delete Message (Locally or Revoked for Everyone) ---
    fun deleteMessage(conversationId: String, messageId: String, forEveryone: Boolean) {
        // Deleting for everyone keeps the message in place with a constant deleted text and no
        // media. Deleting only on this device removes it. Either way, the preview then follows
        // whatever message is now last.
        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            val updatedList = if (forEveryone) {
                list.map { m ->
                    if (m.id == messageId) {
                        m.copy(
                            content = "Pesan ini telah dihapus",
                            mediaUrl = null,
                            mediaMetadata = null,
                            deletedForEveryone = true,
                            isDeleted = true
                        )
                    } else {
                        m
                    }
                }
            } else {
                // Hapus di sisi perangkat lokal saja (deleted for me)
                list.filterNot { it.id == messageId }
            }
            map + (conversationId to updatedList)
        }

        // Update the conversation preview
        val updatedList = _messagesByConversation.value[conversationId] ?: emptyList()
        val latest = updatedList.lastOrNull()
        _conversations.update { list ->
            list.map {
                if (it.id == conversationId) {
                    // With no messages left, the preview text is cleared but lastMessageTime keeps
                    // its old value.
                    if (latest == null) {
                        it.copy(lastMessage = "", lastMessageType = MessageType.TEXT)
                    } else {
                        // A revoked last message shows the deleted text as TEXT. Otherwise the
                        // preview takes the last message's own content, type and timestamp.
                        val summaryText = if (latest.deletedForEveryone) "Pesan ini telah dihapus" else latest.content
                        val summaryType = if (latest.deletedForEveryone) MessageType.TEXT else latest.type
                        it.copy(
                            lastMessage = summaryText,
                            lastMessageTime = latest.timestamp,
                            lastMessageType = summaryType
                        )
                    }
                } else {
                    it
                }
            }
        }
    }

    // --- Pesan Sementara / Ephemeral Message ---
    fun setConversationEphemeralTimer(conversationId: String, durationSeconds: Long) {
        // Sets the chat's timer for future sendMessage calls; messages already in the chat keep
        // their own expiry. A system notice is appended, built without ephemeral fields.
        _conversations.update { list ->
            list.map {
                if (it.id == conversationId) {
                    it.copy(ephemeralDurationSeconds = durationSeconds)
                } else {
                    it
                }
            }
        }

        // Post a system message announcing the new timer
        val text = if (durationSeconds > 0L) {
            // Known durations get labels. Other values print as seconds, so 120 reads "120 detik".
            val humanDuration = when (durationSeconds) {
                10L -> "10 detik (demo Mnesia in-memory GC)"
                86400L -> "24 jam"
                604800L -> "7 hari"
                3600L -> "1 jam"
                else -> "$durationSeconds detik"
            }
            "⏱️ Pesan Sementara diaktifkan. Pesan baru akan hancur otomatis setelah $humanDuration via Mnesia In-Memory TTL."
        } else {
            "⏱️ Pesan Sementara dinonaktifkan. Pesan baru tidak akan hancur otomatis."
        }

        // The notice goes straight into the message map without sendMessage, so no sound, outbox
        // entry or remote send happens, and the preview does not change.
        val sysMsg = Message(
            id = "sys_ephem_${UUID.randomUUID().toString().take(6)}",
            conversationId = conversationId,
            senderId = "system",
            senderName = "Sistem GARLERIA",
            content = text,
            type = MessageType.SYSTEM,
            status = MessageStatus.READ,
            timestamp = System.currentTimeMillis()
        )
        // Appended at the end of the chat; an unknown id gets a new list holding just the notice.
        _messagesByConversation.update { map ->
            map + (conversationId to ((map[conversationId] ?: emptyList()) + sysMsg))
        }
    }

    // --- Pesan Bintang / Star Message Toggle ---
    fun toggleStarMessage(conversationId: String, messageId: String) {
        // Flips isStarred on one message. An unknown conversation id adds an empty list under that
        // id.
        _messagesByConversation.update { map ->
            val list = map[conversationId] ?: emptyList()
            val updatedList = list.map { m ->
                if (m.id == messageId) {
                    m.copy(isStarred = !m.isStarred)
                } else {
                    m
                }
            }
            map + (conversationId to updatedList)
        }
    }

    /**
     * Pinned chats sort first, then newest first within each group.
     */
    fun togglePinConversation(conversationId: String) {
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) conv.copy(isPinned = !conv.isPinned) else conv
            }.sortedWith(compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.lastMessageTime })
        }
    }

    fun toggleMuteConversation(conversationId: String) {
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) conv.copy(isMuted = !conv.isMuted) else conv
            }
        }
    }

    /**
     * Creates a group with the current user as its sole admin and a system message as its first
     * entry, and returns the new id. distinct keeps the creator once even when the creator is
     * already in the selection, with the selected members first.
     */
    fun createGroup(groupName: String, selectedUserIds: List<String>): String {
        val active = _currentUser.value
        val groupId = "conv_group_${UUID.randomUUID().toString().take(6)}"
        val allMemberIds = (selectedUserIds + active.id).distinct()
        val now = System.currentTimeMillis()

        val newGroup = Conversation(
            id = groupId,
            type = ConversationType.GROUP,
            name = groupName,
            avatarUrl = "https://images.unsplash.com/photo-1522071820081-009f0129c71c?w=200",
            lastMessage = "${active.displayName} membuat grup \"$groupName\"",
            lastMessageTime = now,
            lastMessageType = MessageType.SYSTEM,
            lastMessageStatus = MessageStatus.READ,
            lastMessageSenderId = "system",
            unreadCount = 0,
            adminIds = listOf(active.id),
            memberIds = allMemberIds
        )

        val systemMsg = Message(
            id = "sys_${UUID.randomUUID().toString().take(6)}",
            conversationId = groupId,
            senderId = "system",
            senderName = "Sistem",
            content = "${active.displayName} membuat grup \"$groupName\"",
            type = MessageType.SYSTEM,
            timestamp = now
        )

        // sortedByDescending on isPinned alone is stable, so the new group lands first among
        // unpinned chats and the other chats keep their order.
        _conversations.update { list ->
            (listOf(newGroup) + list).sortedByDescending { it.isPinned }
        }
        _messagesByConversation.update { map ->
            map + (groupId to listOf(systemMsg))
        }
        return groupId
    }

    /**
     * Adds a member once. An id that is already present, or a group id that is not found, leaves
     * the list unchanged.
     */
    fun addGroupMember(groupId: String, newUserId: String) {
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == groupId) conv.copy(
                    memberIds = (conv.memberIds + newUserId).distinct()
                ) else conv
            }
        }
    }

    /**
     * Shows one call screen for the group, then calls initiateWebRTCCall for every other member.
     * Each of those calls startCall again, so the screen ends up with the last member's id as
     * contactId and a fresh timer. Without a context the per-member calls return early, and only
     * the group screen remains.
     */
    fun initiateGroupWebRTCCall(groupId: String, type: CallType) {
        val activeConv = _conversations.value.find { it.id == groupId } ?: return
        val activeUser = _currentUser.value
        val otherMemberIds = activeConv.memberIds.filter { it != activeUser.id }

        startCall(
            contactName = activeConv.name,
            contactAvatar = activeConv.avatarUrl,
            type = type
        )
        // Members are dialled one after another in memberIds order, each through its own WebRTC
        // launch.
        otherMemberIds.forEach { peerId ->
            initiateWebRTCCall(peerId, activeConv.name, activeConv.avatarUrl, type)
        }
    }

    /**
     * Toggles the playback state of an audio message.
     */
    fun toggleAudioPlayback(messageId: String, durationSec: Int = 18, mediaUrl: String? = null) {
        // Plays or pauses one voice note. Pressing the playing message pauses it and keeps its
        // position. Any other press stops and releases the previous player, tries a MediaPlayer
        // for the URL, falls back to a bundled chime, publishes the new state and starts a 400 ms
        // ticker that moves the progress bar.
        val current = _audioPlayerState.value
        // Pauses only when this exact message is playing; a paused or different message goes to
        // the start branch.
        if (current.messageId == messageId && current.isPlaying) {
            // Pause the active audio
            audioJob?.cancel()
            try {
                // pause keeps the player and its position, and the next press on the same message
                // seeks back to the saved position.
                activeMediaPlayer?.pause()
            } catch (e: Exception) {
                // fallback
            }
            _audioPlayerState.value = current.copy(isPlaying = false)
        } else {
            // Stop any active Job and MediaPlayer
            audioJob?.cancel()
            try {
                // A stopped and released player cannot be reused, so the reference is cleared for
                // the new player below.
                activeMediaPlayer?.stop()
                activeMediaPlayer?.release()
                activeMediaPlayer = null
            } catch (e: Exception) {
                // fallback
            }

            // Durasi awal dari pesan; diganti durasi nyata dari MediaPlayer jika tersedia
            var realDurationMs = durationSec * 1000
            
            // Jika pesan berbeda dengan yang aktif, mulai dari awal (0)
            val startPos = if (current.messageId == messageId) current.currentPositionMs else 0

            // Start MediaPlayer playback
            var playerCreated = false
            if (!mediaUrl.isNullOrEmpty()) {
                try {
                    val mp = MediaPlayer()
                    val localAppContext = appContext
                    when {
                        mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://") -> {
                            mp.setDataSource(mediaUrl)
                        }
                        mediaUrl.startsWith("content://") && localAppContext != null -> {
                            mp.setDataSource(localAppContext, Uri.parse(mediaUrl))
                        }
                        else -> {
                            val file = File(mediaUrl)
                            if (file.exists()) {
                                mp.setDataSource(file.absolutePath)
                            } else if (localAppContext != null) {
                                // Coba urai Uri sebagai nilai fallback akhir
                                mp.setDataSource(localAppContext, Uri.parse(mediaUrl))
                            }
                        }
                    }
                    // prepare is synchronous and blocks the calling thread until the source is
                    // ready, including for network URLs.
                    mp.prepare()

                    val actualDur = mp.duration
                    // The player's own duration replaces the message's estimate when it reports a
                    // positive value.
                    if (actualDur > 0) realDurationMs = actualDur
                    
                    // Seeks only to a position inside the clip; 0, or a position past the end,
                    // starts from the beginning.
                    if (startPos > 0 && startPos < realDurationMs) {
                        mp.seekTo(startPos)
                    }

                    mp.start()
                    activeMediaPlayer = mp
                    playerCreated = true

                    // On completion the state resets to the start and the player is released,
                    // which also ends the ticker at its next check.
                    mp.setOnCompletionListener {
                        _audioPlayerState.value = _audioPlayerState.value.copy(
                            isPlaying = false,
                            progress = 0f,
                            currentPositionMs = 0
                        )
                        activeMediaPlayer?.release()
                        activeMediaPlayer = null
                    }
                } catch (e: Exception) {
                    // Any failure, such as a missing file or a bad URL, is logged and falls
                    // through to the chime.
                    Log.w(TAG, "MediaPlayer initialization fallback: ${e.message}")
                    playerCreated = false
                }
            }

            // Bunyikan Chime sistem dari raw jika player belum berhasil dibuat
            if (!playerCreated) {
                // The chime is a bundled raw resource. MediaPlayer.create returns null when it
                // fails, playerCreated is set even then, and the ticker then stops at its first
                // check.
                try {
                    appContext?.let { context ->
                        val mp = MediaPlayer.create(context, R.raw.garleria_ping)
                        mp?.start()
                        activeMediaPlayer = mp
                        playerCreated = true
                        mp?.setOnCompletionListener {
                            _audioPlayerState.value = _audioPlayerState.value.copy(
                                isPlaying = false,
                                progress = 0f,
                                currentPositionMs = 0
                            )
                            activeMediaPlayer?.release()
                            activeMediaPlayer = null
                        }
                    }
                } catch (e: Exception) {
                    // Fallback aman
                }
            }

            // Example: resuming message A at 6,000 ms of 18,000 ms publishes progress 0.333. The
            // division is guarded against a zero duration and clamped to 0..1.
            _audioPlayerState.value = AudioPlayerState(
                messageId = messageId,
                isPlaying = true,
                progress = if (realDurationMs > 0) (startPos.toFloat() / realDurationMs.toFloat()).coerceIn(0f, 1f) else 0f,
                currentPositionMs = startPos,
                durationMs = realDurationMs
            )

            // The ticker captures the duration once. With a real player it mirrors currentPosition
            // and stops when the player is gone or not playing. Without one it advances 400 ms per
            // tick, so an 18,000 ms note ends on the 45th tick, about 18 seconds in.
            audioJob = scope.launch {
                val totalDurMs = realDurationMs
                while (true) {
                    delay(400L) // Update interval of 400ms to sync elegantly with UI progress states

                    // playerCreated is read on each tick, but nothing changes it after this point.
                    if (playerCreated) {
                        val mp = activeMediaPlayer
                        if (mp == null || !mp.isPlaying) {
                            break // Stop loop tick synchronizer if player was stopped externally
                        }
                        
                        // The position comes straight from the player, so a seekAudio call is
                        // picked up on the next tick.
                        val currentPos = mp.currentPosition
                        _audioPlayerState.value = _audioPlayerState.value.copy(
                            currentPositionMs = currentPos,
                            progress = currentPos.toFloat() / totalDurMs.toFloat()
                        )
                        
                        // Reaching or passing the captured duration resets the state to the start.
                        if (currentPos >= totalDurMs) {
                            _audioPlayerState.value = _audioPlayerState.value.copy(isPlaying = false, progress = 0f, currentPositionMs = 0)
                            break
                        }
                    } else {
                        // Simulasi presisi matematis 1:1 dengan durasi asli pesan
                        val currentPos = _audioPlayerState.value.currentPositionMs
                        // The simulated position is read from the state flow, so a seekAudio call
                        // moves it as well.
                        val newPos = currentPos + 400

                        if (newPos >= totalDurMs) {
                            _audioPlayerState.value = _audioPlayerState.value.copy(isPlaying = false, progress = 0f, currentPositionMs = 0)
                            break
                        } else {
                            _audioPlayerState.value = _audioPlayerState.value.copy(
                                currentPositionMs = newPos,
                                progress = newPos.toFloat() / totalDurMs.toFloat()
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Seeks and synchronizes physical audio positions within the live player loop.
     */
    fun seekAudio(targetFraction: Float) {
        // Moves the current note to a fraction of its duration. Example: 0.5 of 18,000 ms seeks to
        // 9,000 ms, and 1.4 is clamped to 1.0 and seeks to 18,000. The state changes even when no
        // player exists.
        val current = _audioPlayerState.value
        val clampedFraction = targetFraction.coerceIn(0f, 1f)
        val targetMs = (current.durationMs * clampedFraction).toInt()

        try {
            activeMediaPlayer?.seekTo(targetMs)
        } catch (e: Exception) {
            // fallback
        }

        _audioPlayerState.value = current.copy(
            progress = clampedFraction,
            currentPositionMs = targetMs
        )
    }

    // --------------------------------------------------------------------------------
    // CALLS ACTIONS
    // --------------------------------------------------------------------------------

    /**
     * Starts the dialing/ringing/connecting state of a voice or video call.
     */
    fun startCall(contactName: String, contactAvatar: String, type: CallType, contactId: String = "", isIncoming: Boolean = false) {
        // Cancelling first keeps a single timer running when one call replaces another.
        callTimerJob?.cancel()

        // A call started here begins unconnected at zero seconds with default mute, speaker and
        // video flags. callId stays empty until acceptIncomingCall sets it.
        _activeCall.value = ActiveCall(
            contactName = contactName,
            contactAvatar = contactAvatar,
            type = type,
            statusText = "Menghubungkan...",
            isConnected = false,
            durationSeconds = 0,
            contactId = contactId,
            isIncoming = isIncoming
        )

        // An outgoing call rings after 1.5 s until the callee's answer connects it; an answered
        // incoming one connects at once. The duration then ticks each second until the call is
        // cleared (StartCall.kt).
        callTimerJob = scope.launch { startCall() }
    }

    fun toggleCallMute() {
        // The new value is the opposite of the current call's flag, or true when there is no call.
        // The managers are told either way, although a null call state stays null.
        val newMute = !(_activeCall.value?.isMuted ?: false)
        _activeCall.update { it?.copy(isMuted = newMute) }
        
        // Flip the local capture track and the microphone
        webRTCManager?.toggleAudioMute(newMute)
        webRTCAudioManager?.setMicrophoneMute(newMute)
    }

    fun toggleCallSpeaker() {
        // As with mute, the audio manager switches even when no call state exists to record it.
        val newSpeaker = !(_activeCall.value?.isSpeakerOn ?: false)
        _activeCall.update { it?.copy(isSpeakerOn = newSpeaker) }
        
        // Swap OS physical output speaker state flags
        webRTCAudioManager?.setSpeakerphoneOn(newSpeaker)
    }

    fun toggleCallVideo() {
        // Only the UI flag changes here; no camera or track is touched.
        _activeCall.update { it?.copy(isVideoEnabled = !it.isVideoEnabled) }
    }

    /**
     * Logs the call, if there is one, at the head of history, then cancels the timer, clears the
     * screen state and releases both WebRTC managers. Example: a connected call of 125 seconds is
     * logged as "2m 5s", and one that never connected reads "Dibatalkan". Entries made here are
     * not marked missed.
     */
    fun endCall(notifyPeer: Boolean = true) {
        val current = _activeCall.value
        if (current != null) {
            // The other side hears of a hang-up here, unless it was the one that ended the call
            if (notifyPeer) GarleriaWebSocketClient.getInstance().sendCallEnd("call_active")
            // Log the call record into history
            val record = CallRecord(
                id = "call_${UUID.randomUUID().toString().take(6)}",
                contactName = current.contactName,
                contactAvatar = current.contactAvatar,
                type = current.type,
                isIncoming = current.isIncoming,
                isMissed = false,
                timestamp = System.currentTimeMillis(),
                durationText = if (current.isConnected) {
                    "${current.durationSeconds / 60}m ${current.durationSeconds % 60}s"
                } else {
                    "Dibatalkan"
                },
                contactId = current.contactId
            )
            // Newest call first in history.
            _callRecords.update { listOf(record) + it }
        }

        // Runs whether or not a call existed, so a second call only releases managers that are
        // already null.
        callTimerJob?.cancel()
        _activeCall.value = null

        // Cleanup WebRTC peer connection resources
        try {
            webRTCAudioManager?.stop()
            webRTCAudioManager = null
            webRTCManager?.close()
            webRTCManager = null
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing WebRTC resources on endCall: ${e.message}", e)
        }
    }

    /**
     * Starts an active voice or video call via the WebRTC Peer Connection Engine.
     */
    fun initiateWebRTCCall(targetUserId: String, contactName: String, contactAvatar: String, type: CallType) {
        // Without a context nothing happens, not even the call screen. Otherwise the screen shows
        // first, and media capture and the SDP offer follow on scope.
        val ctx = appContext ?: return

        // 1. Set local active call UI state
        startCall(contactName, contactAvatar, type, contactId = targetUserId)

        // 2. Start Peer-to-Peer Voice/Video media capturing & SDP Offer negotiations
        scope.launch {
            WebRtcCallManager.initiateActiveCall(ctx, type, targetUserId)
        }
    }


    /**
     * Mengirim undangan pertemanan (Contact Invite Request) ke pengguna lain via WebSocket.
     */
    fun sendContactInviteToUser(garleriaId: String): String {
        // Looks up the peer by id or phone ignoring case, or by a display name containing the
        // text, and takes the first match. With no match, a new user is registered with the text
        // as id and phone. It then records a pending request, sends the invite, opens a private
        // chat, appends a system line and returns the chat id.
        val me = _currentUser.value
        val cleanId = garleriaId.trim()

        // 1. Cari calon kontak secara lokal atau buat entri sementara
        val peerUser = _availableUsers.value.find { 
            // The contains test is loose: "an" matches the first user whose display name holds
            // those letters anywhere.
            it.id.equals(cleanId, ignoreCase = true) || 
            it.phone.equals(cleanId, ignoreCase = true) ||
            it.displayName.contains(cleanId, ignoreCase = true)
        } ?: User(
            id = cleanId,
            username = cleanId.lowercase(),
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
            senderId = me.id,
            senderName = me.displayName,
            senderAvatar = me.avatarUrl,
            status = ContactRequestStatus.PENDING,
            timestamp = System.currentTimeMillis()
        )
        // The request id is new on every call, so this guard adds the request each time.
        _pendingContactRequests.update { queue ->
            if (queue.none { it.senderId == me.id && it.requestId == reqId }) {
                queue + newReq
            } else {
                queue
            }
        }

        // 3. Kirim permintaan undangan via WebSocket REALTIME HUB
        GarleriaWebSocketClient.getInstance().sendContactInvite(
            toUserId = peerUser.id,
            senderName = me.displayName,
            senderAvatar = me.avatarUrl,
            requestId = reqId
        )

        // 4. Buat ruang percakapan privat secara lokal
        val convId = getOrCreateConversationWithUser(peerUser)
        
        // Masukkan pesan sistem/log notifikasi ke riwayat chat
        val inviteMsg = Message(
            id = "msg_invite_${System.currentTimeMillis()}",
            conversationId = convId,
            senderId = me.id,
            senderName = me.displayName,
            content = "📩 Mengirim Undangan Berteman (Menunggu Persetujuan Penerima)",
            type = MessageType.SYSTEM,
            timestamp = System.currentTimeMillis()
        )
        // The system line goes in directly, without sendMessage, so nothing extra is sent or
        // queued and the preview stays the same. Its id uses the millisecond clock, so two invites
        // in the same millisecond share an id.
        _messagesByConversation.update { map ->
            val list = map[convId].orEmpty()
            map + (convId to (list + inviteMsg))
        }

        return convId
    }

    /**
     * Menerima undangan pertemanan tertunda dari kontak lain.
     */
    fun acceptContactInvite(request: ContactRequest) {
        // Removes every pending request from the same sender, and any request with the same
        // request id. It registers the sender when unknown, opens a private chat with an
        // acceptance line, and then tells the sender over the socket.
        val me = _currentUser.value
        
        // 1. Hapus dari daftar permintaan tertunda
        _pendingContactRequests.update { queue ->
            queue.filter { it.senderId != request.senderId && it.requestId != request.requestId }
        }

        // 2. Tambahkan ke direktori kontak aktif secara lokal
        val newContact = _availableUsers.value.find { it.id == request.senderId } ?: User(
            id = request.senderId,
            username = request.senderId.lowercase(),
            displayName = request.senderName,
            avatarUrl = request.senderAvatar,
            phone = request.senderId,
            isOnline = true
        )
        // Adds the contact only when no user with that id exists.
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
            senderId = me.id,
            senderName = me.displayName,
            content = "✅ Undangan berteman diterima! Obrolan privat & panggilan kini aktif.",
            type = MessageType.SYSTEM,
            timestamp = System.currentTimeMillis()
        )
        _messagesByConversation.update { map ->
            val list = map[convId].orEmpty()
            map + (convId to (list + acceptMsg))
        }

        // 4. Kirim balasan konfirmasi persetujuan via WebSocket
        GarleriaWebSocketClient.getInstance().sendContactAccept(
            toUserId = request.senderId,
            senderName = me.displayName,
            senderAvatar = me.avatarUrl,
            requestId = request.requestId
        )
    }

    /**
     * Menolak undangan pertemanan tertunda.
     */
    fun rejectContactInvite(request: ContactRequest) {
        // Drops the request by id only; nothing is sent to the other side.
        _pendingContactRequests.update { queue ->
            queue.filter { it.requestId != request.requestId }
        }
    }

    /**
     * Menyuntikkan pesan masuk real-time dari WebSocket langsung ke repositori lokal UI.
     */
    fun handleIncomingWebSocketMessage(event: IncomingEvent.NewMessage) {
        // A frame without a sender is dropped, and so is one from the current user, because
        // sendMessage has already put this client's own sends into the chat.
        val senderId = event.senderId ?: return
        val me = _currentUser.value

        if (senderId == me.id) return // Lewati pesan berulang dari klien sendiri

        // Cari atau buat informasi kontak pengirim
        val senderUser = _availableUsers.value.find { it.id == senderId } 
            ?: User(
                id = senderId,
                username = senderId.lowercase(),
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
            // A blank conversation id is filed under the sorted pair id that
            // generate1On1ConversationId builds for this user and the sender.
            generate1On1ConversationId(me.id, senderId)
        } else {
            event.conversationId
        }

        // Pastikan percakapan sudah terdaftar di daftar percakapan (Conversations State) agar muncul di Beranda
        val existingConv = _conversations.value.find { it.id == conversationId || (it.type == ConversationType.PRIVATE && it.memberIds.contains(senderId)) }
        // A chat matches by id or, for PRIVATE chats, by membership. A new chat starts with an
        // unread count of 0, because the summary update below adds one.
        val targetConvId = if (existingConv == null) {
            val newConv = Conversation(
                id = conversationId,
                type = ConversationType.PRIVATE,
                name = senderUser.displayName,
                avatarUrl = senderUser.avatarUrl,
                lastMessage = event.text,
                lastMessageTime = System.currentTimeMillis(),
                lastMessageType = if (event.messageType == "image") MessageType.IMAGE else MessageType.TEXT,
                lastMessageStatus = MessageStatus.READ,
                lastMessageSenderId = senderId,
                // Dinaikkan menjadi 1 saat ringkasan diperbarui di bawah
                unreadCount = 0,
                memberIds = listOf(me.id, senderId)
            )
            // The new chat is put in front without sorting; the summary update below sorts the
            // whole list.
            _conversations.update { list -> listOf(newConv) + list }
            conversationId
        } else {
            // The existing chat's id can differ from the frame's id; the message is filed under
            // the local one.
            existingConv.id
        }

        // Buat objek pesan untuk ditambahkan ke daftar obrolan UI
        val incomingMsg = Message(
            id = event.messageId ?: "msg_${java.util.UUID.randomUUID().toString().take(6)}",
            conversationId = targetConvId,
            senderId = senderId,
            senderName = senderUser.displayName,
            senderAvatarUrl = senderUser.avatarUrl,
            content = event.text,
            type = if (event.messageType == "image") MessageType.IMAGE else MessageType.TEXT,
            mediaUrl = event.mediaUrl,
            mediaMeta = event.mediaMeta,
            status = MessageStatus.READ
        )

        // The same message may already have come over the Erlang socket: it is shown and counted once
        if (_messagesByConversation.value[targetConvId].orEmpty().any { it.id == incomingMsg.id }) return

        // Masukkan ke daftar obrolan aktif agar muncul di layar Chat
        _messagesByConversation.update { map ->
            val list = map[targetConvId].orEmpty()
            // Checked again inside update, in case the Erlang listener added the same id between
            // the check above and this write.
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
                    // Only image frames are typed as IMAGE; all others become TEXT.
                    conv.copy(
                        lastMessage = event.text,
                        lastMessageTime = System.currentTimeMillis(),
                        lastMessageType = if (event.messageType == "image") MessageType.IMAGE else MessageType.TEXT,
                        lastMessageStatus = MessageStatus.READ,
                        lastMessageSenderId = senderId,
                        unreadCount = conv.unreadCount + 1
                    )
                } else {
                    conv
                }
            }.sortedByDescending { it.lastMessageTime }
        }
        // The sender's display name, not the raw id, is passed for the reply template.
        answerCustomerMessage(targetConvId, senderId, event.text, senderUser.displayName, incomingMsg.id)
    }

    /**
     * Menyimpan data panggilan masuk yang menunggu dijawab.
     */
    fun handleIncomingCallOffer(data: IncomingCallData) {
        // A new offer replaces any offer still waiting.
        _incomingCall.value = data
    }

    /**
     * Menjawab panggilan masuk yang tertunda dan membuka layar panggilan.
     */
    fun acceptIncomingCall() {
        // Returns when no offer is waiting. The offer is cleared before the call screen opens, so
        // the incoming overlay closes at once.
        val callData = _incomingCall.value ?: return
        val ctx = appContext

        // Tutup layar incoming call overlay seketika
        _incomingCall.value = null

        // Buka tampilan UI Layar Panggilan
        startCall(callData.callerName, callData.callerAvatar, callData.callType, callData.callerId, isIncoming = true)
        // startCall leaves callId empty, so it is filled in from the offer right after.
        _activeCall.update { it?.copy(callId = callData.callId) }

        // Inisiasi Engine WebRTC PeerConnection untuk menjawab SDP offer lawan bicara
        if (ctx != null) {
            // WebRTC answers only when a context exists; without one, the screen shows a call that
            // does not connect.
            scope.launch {
                WebRtcCallManager.acceptIncomingActiveCall(ctx, callData)
            }
        }
    }

    fun declineIncomingCall() {
        // The offer is cleared before the rejection is sent with the reason "user_declined".
        val incoming = _incomingCall.value ?: return
        _incomingCall.value = null
        GarleriaWebSocketClient.getInstance().sendCallReject(incoming.callId, "user_declined")
    }

    /**
     * Adds the user's story locally first, marked as viewed by its owner, and then sends it on
     * scope. Example: a story posted at T expires at T + 86,400,000 ms.
     */
    fun addStatusStory(caption: String, imageUrl: String? = null, bgGradient: Int = 0) {
        val user = _currentUser.value
        val currentTime = System.currentTimeMillis()
        val story = StatusStory(
            id = "story_${UUID.randomUUID().toString().take(6)}",
            userId = user.id,
            userName = user.displayName,
            userAvatar = user.avatarUrl,
            textCaption = caption,
            imageUrl = imageUrl,
            backgroundGradient = bgGradient,
            timestamp = currentTime,
            expiresAt = currentTime + (24 * 60 * 60 * 1000L), // 24 Hours
            isViewed = true,
            viewersCount = 0,
            viewerNames = emptyList()
        )
        _statusStories.update { listOf(story) + it }

        // Propagasi cerita status secara asinkron
        scope.launch {
            addStatusStoryRequest(user, caption, imageUrl, bgGradient)
        }
    }

    fun deleteStatusStory(storyId: String) {
        // Removes the story locally by id; no remote call is made here.
        _statusStories.update { list -> list.filter { it.id != storyId } }
    }

    /**
     * Marks one story as viewed; an unknown id changes nothing.
     */
    fun markStoryAsViewed(storyId: String) {
        _statusStories.update { list ->
            list.map { if (it.id == storyId) it.copy(isViewed = true) else it }
        }
    }
    // Chat Export/Backup Manager
    fun exportChatTranscript(conversationId: String): Pair<String, String> {
        // Returns a plain-text transcript and a JSON backup as a pair, or two empty strings when
        // the chat is unknown. Both use the device locale and the pattern dd/MM/yyyy HH:mm:ss.
        // File and voice lines show mediaMeta instead of content, and edited messages get
        // "(diedit)".
        val conversation = _conversations.value.find { it.id == conversationId } ?: return Pair("", "")
        val messages = _messagesByConversation.value[conversationId] ?: emptyList()

        // A new SimpleDateFormat is made on each call, so no instance is shared between calls.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        val txtBuilder = StringBuilder()
        txtBuilder.append("=== GARLERIA Export: ${conversation.name} ===\n")
        txtBuilder.append("Diekspor pada: ${dateFormat.format(Date())}\n")
        txtBuilder.append("Total pesan: ${messages.size}\n\n")

        messages.forEach { msg ->
            val timeStr = dateFormat.format(Date(msg.timestamp))
            txtBuilder.append("[$timeStr] ${msg.senderName}: ")
            when (msg.type) {
                MessageType.IMAGE -> txtBuilder.append("[FOTO] ${msg.content}")
                MessageType.VIDEO -> txtBuilder.append("[VIDEO] ${msg.content}")
                MessageType.FILE -> txtBuilder.append("[DOKUMEN] ${msg.mediaMeta}")
                MessageType.VOICE -> txtBuilder.append("[PESAN SUARA] ${msg.mediaMeta}")
                MessageType.TEXT -> txtBuilder.append(msg.content)
                MessageType.LOCATION -> txtBuilder.append("[LOKASI] ${msg.content}")
                MessageType.CONTACT -> txtBuilder.append("[KONTAK] ${msg.content}")
                MessageType.SYSTEM -> txtBuilder.append("[SISTEM] ${msg.content}")
            }
            if (msg.isEdited) txtBuilder.append(" (diedit)")
            txtBuilder.append("\n")
        }

        // JSON Format Backup
        val jsonBuilder = StringBuilder()
        jsonBuilder.append("{\n")
        // The JSON is built by hand. Only message content has its double quotes escaped; the chat
        // name, ids and sender names are written as they are.
        jsonBuilder.append("  \"chatName\": \"${conversation.name}\",\n")
        jsonBuilder.append("  \"exportedAt\": \"${dateFormat.format(Date())}\",\n")
        jsonBuilder.append("  \"messageCount\": ${messages.size},\n")
        jsonBuilder.append("  \"messages\": [\n")
        messages.forEachIndexed { index, msg ->
            jsonBuilder.append("    {\"id\": \"${msg.id}\", \"sender\": \"${msg.senderName}\", \"content\": \"${msg.content.replace("\"", "\\\"")}\", \"timestamp\": ${msg.timestamp}}")
            // A comma follows every entry except the last.
            if (index < messages.size - 1) jsonBuilder.append(",")
            jsonBuilder.append("\n")
        }
        jsonBuilder.append("  ]\n}")

        return Pair(txtBuilder.toString(), jsonBuilder.toString())
    }

    // Wallet Handlers
    fun transferMoney(toContactName: String, amount: Double, note: String): Boolean {
        // Refuses a non-positive amount, or one larger than the balance, and returns false without
        // writing anything. Example: a balance of 100,000 and an amount of 100,000 succeeds and
        // leaves 0.
        if (amount <= 0 || _walletState.value.balance < amount) return false

        _walletState.update { it.copy(balance = it.balance - amount) }
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.TRANSFER,
            title = "Transfer ke $toContactName",
            subtitle = if (note.isNotBlank()) "Catatan: $note" else "Transfer Saldo GARLERIA",
            amount = amount,
            isDebit = true,
            timestamp = System.currentTimeMillis()
        )
        _walletTransactions.update { listOf(tx) + it }
        return true
    }

    /**
     * Same checks as transferMoney; on success a QRIS debit entry is prepended.
     */
    fun payQris(merchantName: String, amount: Double): Boolean {
        if (amount <= 0 || _walletState.value.balance < amount) return false

        _walletState.update { it.copy(balance = it.balance - amount) }
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.QRIS_PAY,
            title = "Bayar QRIS - $merchantName",
            subtitle = "Pembayaran QRIS Merchant Terverifikasi",
            amount = amount,
            isDebit = true,
            timestamp = System.currentTimeMillis()
        )
        _walletTransactions.update { listOf(tx) + it }
        return true
    }

    /**
     * packetCount appears only in the title; the whole amount is debited once.
     */
    fun sendRedPacket(title: String, amount: Double, packetCount: Int, greeting: String): Boolean {
        if (amount <= 0 || _walletState.value.balance < amount) return false

        _walletState.update { it.copy(balance = it.balance - amount) }
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.RED_PACKET,
            title = "Bagi THR: $title ($packetCount Amplop)",
            subtitle = greeting.ifBlank { "Semoga berkah & bermanfaat!" },
            amount = amount,
            isDebit = true,
            timestamp = System.currentTimeMillis()
        )
        _walletTransactions.update { listOf(tx) + it }
        return true
    }

    /**
     * Records the per-person share as a credit entry and leaves the balance unchanged. Example:
     * 300,000 over 4 gives 75,000 and the subtitle "Total Rp 300.000 dibagi 4 (Rp 75.000/orang)",
     * because Locale.GERMAN groups thousands with dots. A count of 0 or less keeps the full total
     * as the share.
     */
    fun splitBill(groupName: String, totalAmount: Double, personCount: Int) {
        val amountPerPerson = if (personCount > 0) totalAmount / personCount else totalAmount
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.SPLIT_BILL,
            title = "Split Bill: $groupName",
            subtitle = "Total Rp %,.0f dibagi $personCount (Rp %,.0f/orang)".format(java.util.Locale.GERMAN, totalAmount, amountPerPerson),
            amount = amountPerPerson,
            isDebit = false,
            timestamp = System.currentTimeMillis()
        )
        _walletTransactions.update { listOf(tx) + it }
    }

    /**
     * A non-positive amount returns without any change. Otherwise the balance grows and a credit
     * entry is prepended.
     */
    fun topUp(amount: Double, bankName: String) {
        if (amount <= 0) return
        _walletState.update { it.copy(balance = it.balance + amount) }
        val tx = WalletTransaction(
            id = "tx_${UUID.randomUUID().toString().take(6)}",
            type = TransactionType.TOP_UP,
            title = "Top-Up dari $bankName",
            subtitle = "Virtual Account Berhasil Diterima",
            amount = amount,
            isDebit = false,
            timestamp = System.currentTimeMillis()
        )
        _walletTransactions.update { listOf(tx) + it }
    }

    // Moments Feed Handlers (Geofence 5KM Calculation)
    /**
     * Menghitung jarak dalam Kilometer (KM) antara dua titik koordinat Latitude/Longitude menggunakan Haversine Formula.
     */
    fun calculateDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine great-circle distance on a sphere with radius 6371 km. Example: the default
        // viewer point (-6.1834, 106.8251) to the seeded Menteng moment (-6.1994, 106.8326) gives
        // about 1.96 km, while the seeded Bandung moment is about 119 km away.
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // atan2(sqrt(a), sqrt(1 - a)) gives the central angle and stays accurate for very close
        // points, where a is near 0.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusKm * c
    }
    /**
     * Memperbarui koordinat pengguna saat ini.
     */
    fun setUserLocation(lat: Double, lon: Double, name: String) {
        _userLatitude.value = lat
        _userLongitude.value = lon
        _userLocationName.value = name
    }
    /**
     * Filter Moments yang lokasinya berada di dalam radius <= 5.0 KM dari [viewerLat] / [viewerLon].
     */
    fun getMomentsWithinGeofence5Km(
        viewerLat: Double = _userLatitude.value,
        viewerLon: Double = _userLongitude.value
    ): List<MomentPost> {
        // Expiry is checked first, then distance, and the 5.0 km limit is inclusive. With the
        // default location, the three Jakarta seeds pass and the Bandung one does not, until each
        // one expires.
        val currentTime = System.currentTimeMillis()
        return _moments.value.filter { post ->
            // Filter A: Belum Kadaluarsa
            if (currentTime >= post.expiresAt) return@filter false

            // Filter B: Geofencing 5.0 KM
            val distance = calculateDistanceKm(viewerLat, viewerLon, post.latitude, post.longitude)
            distance <= 5.0
        }
    }
    /**
     * User Cooldown Timer: Mengecek apakah pengguna masih dalam masa tunggu 1 jam (3600000 ms) posting Moment.
     * Mengembalikan Pair(isAllowed, remainingTimeMs)
     */
    fun checkMomentUploadCooldown(userId: String = _currentUser.value.id): Pair<Boolean, Long> {
        // Returns whether the user may post and, if not, how many milliseconds of the one-hour
        // wait remain. The last post time is the later of the TokenStore value, when a context
        // exists, and the in-memory map. Example: a post 20 minutes ago gives (false, 2,400,000).
        val context = appContext
        // The TokenStore value holds one time for the whole device, not one per user, so a post by
        // one account also counts for another account on the same device; the map keeps times per
        // user.
        val lastPostTimePref = if (context != null) TokenStore(context).getLastMomentTimestamp() else 0L
        val lastPostTimeMap = _lastMomentUploadByUser.value[userId] ?: 0L
        val lastPostTime = max(lastPostTimePref, lastPostTimeMap)

        // A value of zero or less means no recorded post, so posting is allowed.
        if (lastPostTime <= 0L) return Pair(true, 0L)

        val currentTime = System.currentTimeMillis()
        val elapsed = currentTime - lastPostTime
        // 60 × 60 × 1000 = 3,600,000 ms.
        val cooldownTime = 60 * 60 * 1000L // 1 Jam

        if (elapsed >= cooldownTime) {
            return Pair(true, 0L)
        } else {
            val remaining = cooldownTime - elapsed
            return Pair(false, remaining)
        }
    }

    fun addMoment(
        content: String,
        mediaUrl: String? = null,
        location: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        isRealPicCamera: Boolean = true,
        compressedSizeKb: Int = 142,
        originalSizeKb: Int = 3450,
        compressionRatio: Int = 96
    ): Result<MomentPost> {
        // Refuses with a failure Result while the cooldown runs. Otherwise it builds the post with
        // the current user's details and the fallback location, prepends it, records the post time
        // in memory and in TokenStore, and uploads it on scope.
        val me = _currentUser.value

        val (canUpload, remainingCooldownMillis) = checkMomentUploadCooldown(me.id)
        if (!canUpload) {
            // Minutes are rounded down but shown as at least 1: 2,400,000 ms reads 40, and 59,999
            // ms reads 1.
            val remainingMins = (remainingCooldownMillis / 60000).coerceAtLeast(1)
            return Result.failure(IllegalStateException("Batas Unggah: Anda hanya dapat memposting Momen 1 kali per jam. Tunggu $remainingMins menit lagi."))
        }

        // Missing coordinates or place name fall back to the viewer's current location.
        val targetLat = latitude ?: _userLatitude.value
        val targetLng = longitude ?: _userLongitude.value
        val targetLoc = location ?: _userLocationName.value

        val now = System.currentTimeMillis()

        // Authors with a verified identity start at trust score 98, and others at 75;
        // reportMomentAntiHoax lowers the score from there.
        val newMoment = MomentPost(
            id = "moment_${java.util.UUID.randomUUID().toString().take(6)}",
            authorId = me.id,
            authorName = me.displayName,
            authorAvatar = me.avatarUrl,
            content = content,
            mediaUrl = mediaUrl,
            timestamp = now,
            likesCount = 0,
            isLikedByMe = false,
            comments = emptyList(),
            location = targetLoc,
            latitude = targetLat,
            longitude = targetLng,
            isRealPicCamera = isRealPicCamera,
            expiresAt = now + (24 * 60 * 60 * 1000), // Expires after 24 hours
            compressedSizeKb = compressedSizeKb,
            originalSizeKb = originalSizeKb,
            compressionRatio = compressionRatio,
            authorIsVerifiedNik = me.isIdentityVerified,
            trustScore = if (me.isIdentityVerified) 98 else 75,
            reportCount = 0,
            isDownrankedByBeam = false
        )
        // Prepended so the newest post leads the feed.
        _moments.update { current -> listOf(newMoment) + current }

        // Update timer in memory
        _lastMomentUploadByUser.update { it + (me.id to now) }
        // Saving to TokenStore lets the cooldown outlast a restart; without a context, only the
        // in-memory time is kept.
        appContext?.let {
            TokenStore(it).saveLastMomentTimestamp(now)
        }

        scope.launch {
            addMomentUpload(me, content, mediaUrl, targetLoc, targetLat, targetLng)
        }

        return Result.success(newMoment)
    }

    /**
     * Repost moment real Garleria dengan pencatatan metadata asli dan retensi 24 jam.
     */
    fun repostMoment(originalPost: MomentPost, repostComment: String? = null): MomentPost {
        // Creates a repost by the current user with a fresh 24-hour life, no likes or comments and
        // no cooldown check. The original author, time, place and id carry through chains:
        // reposting a repost copies its original fields, so they keep naming the first post.
        val me = _currentUser.value
        val now = System.currentTimeMillis()
        val newRepost = MomentPost(
            id = "repost_${java.util.UUID.randomUUID().toString().take(6)}",
            authorId = me.id,
            authorName = me.displayName,
            authorAvatar = me.avatarUrl,
            content = if (repostComment.isNullOrBlank()) originalPost.content else repostComment,
            mediaUrl = originalPost.mediaUrl,
            timestamp = now,
            likesCount = 0,
            isLikedByMe = false,
            comments = emptyList(),
            location = originalPost.location,
            latitude = originalPost.latitude,
            longitude = originalPost.longitude,
            isRealPicCamera = originalPost.isRealPicCamera,
            expiresAt = now + (24 * 60 * 60 * 1000),
            isRepost = true,
            repostedBy = me.displayName,
            repostedByAvatar = me.avatarUrl,
            repostComment = repostComment,
            originalAuthorName = if (originalPost.isRepost) originalPost.originalAuthorName else originalPost.authorName,
            originalTimestamp = if (originalPost.isRepost) originalPost.originalTimestamp else originalPost.timestamp,
            originalLocation = if (originalPost.isRepost) originalPost.originalLocation else originalPost.location,
            originalLatitude = if (originalPost.isRepost) originalPost.originalLatitude else originalPost.latitude,
            originalLongitude = if (originalPost.isRepost) originalPost.originalLongitude else originalPost.longitude,
            originalPostId = if (originalPost.isRepost) originalPost.originalPostId else originalPost.id
        )
        _moments.update { current -> listOf(newRepost) + current }
        return newRepost
    }

    fun deleteMoment(momentId: String) {
        _moments.update { current -> current.filter { it.id != momentId } }
    }

    /**
     * Mengambil postingan momen dari server Erlang secara asinkron.
     */
    fun syncMomentsFromErlang(
        lat: Double = if (_userLatitude.value == 0.0) -6.2088 else _userLatitude.value,
        lon: Double = if (_userLongitude.value == 0.0) 106.8456 else _userLongitude.value
    ) {
        // The token is read on the caller's thread and is null when there is no context or saved
        // session; the request runs on Dispatchers.IO. A coordinate of exactly 0.0 is replaced by
        // a constant central Jakarta point.
        val token = appContext?.let { TokenStore(it).getToken() }
        scope.launch(Dispatchers.IO) {
            syncMomentsRemote(lat, lon, token)
        }
    }

    /**
     * Flips the like and moves the count by one, without letting it go below 0.
     */
    fun toggleLikeMoment(momentId: String) {
        _moments.update { current ->
            current.map { post ->
                if (post.id == momentId) {
                    val nextLiked = !post.isLikedByMe
                    post.copy(
                        isLikedByMe = nextLiked,
                        likesCount = if (nextLiked) post.likesCount + 1 else (post.likesCount - 1).coerceAtLeast(0)
                    )
                } else post
            }
        }
    }

    /**
     * The text is trimmed and blank comments are ignored. The comment is appended only to the post
     * with the matching id.
     */
    fun addCommentToMoment(momentId: String, text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val me = _currentUser.value
        val newId = "c_${java.util.UUID.randomUUID().toString().take(6)}"
        val newComment = MomentComment(
            id = newId,
            authorName = me.displayName,
            authorAvatar = me.avatarUrl,
            content = clean,
            timestamp = System.currentTimeMillis()
        )
        _moments.update { current ->
            current.map { post ->
                if (post.id == momentId) post.copy(comments = post.comments + newComment) else post
            }
        }
    }

    /**
     * Each report adds one to the count, lowers trust by 22 with a floor of 10, and downranks the
     * post from the second report on. Example: 75 falls to 53, then 31, then 10. Returns true when
     * this report leaves the post downranked.
     */
    fun reportMomentAntiHoax(momentId: String, reason: String = "Informasi tidak akurat / Berita bohong"): Boolean {
        var isNowDownranked = false
        _moments.update { current ->
            current.map { post ->
                if (post.id == momentId) {
                    val nextReportCount = post.reportCount + 1
                    val nextTrustScore = (post.trustScore - 22).coerceAtLeast(10)
                    val nextDownranked = nextReportCount >= 2
                    if (nextDownranked) isNowDownranked = true
                    post.copy(
                        reportCount = nextReportCount,
                        isDownrankedByBeam = nextDownranked,
                        trustScore = nextTrustScore
                    )
                } else post
            }
        }
        return isNowDownranked
    }

    /* --- Extreme Data Saver & Smart Local Cache Engine --- */

    fun toggleExtremeDataSaver(enabled: Boolean? = null) {
        // A null argument flips the current mode. The three mode flags follow it together, and
        // each switch to on adds 380 to savedDataKb, even when the mode was already on.
        _extremeDataSaverConfig.update { config ->
            val active = enabled ?: !config.isExtremeDataSaverEnabled
            config.copy(
                isExtremeDataSaverEnabled = active,
                disableMediaAutoLoad = active,
                textOnlyPriorityMode = active,
                savedDataKb = if (active) config.savedDataKb + 380L else config.savedDataKb
            )
        }
    }

    fun setExtremeDataSaverConfig(config: ExtremeDataSaverConfig) {
        _extremeDataSaverConfig.value = config
    }

    /**
     * Builds and stores figures from current state: message and moment counts with floors of 1240
     * and 12, hits plus 14 and bandwidth plus 1.25 on every call. Example: 30 stored messages
     * report 1240.
     */
    fun syncSmartLocalCache(): SmartLocalCacheStats {
        val now = System.currentTimeMillis()
        val totalMsgs = _messagesByConversation.value.values.sumOf { it.size }
        val totalMoms = _moments.value.size
        
        val generated = _smartLocalCacheStats.value.copy(
            isLocalCacheActive = true,
            cachedMessagesCount = totalMsgs.coerceAtLeast(1240),
            cachedMomentsCount = totalMoms.coerceAtLeast(12),
            offlineQueryHits = _smartLocalCacheStats.value.offlineQueryHits + 14,
            lastSyncWithBeamMnesiaAt = now,
            bandwidthSavedMb = 1.25 + _smartLocalCacheStats.value.bandwidthSavedMb
        )
        _smartLocalCacheStats.value = generated
        return generated
    }

    /**
     * The chat's entry stays as an empty list, so the TTL loop still sees a list for it. The
     * preview text is blanked but its time is kept.
     */
    fun clearChat(conversationId: String) {
        _messagesByConversation.update { current ->
            current + (conversationId to emptyList())
        }
        _conversations.update { current ->
            current.map {
                if (it.id == conversationId) {
                    it.copy(lastMessage = "", lastMessageType = MessageType.TEXT)
                } else it
            }
        }
    }

    /**
     * Removes both the summary and the messages for this id.
     */
    fun deleteConversation(conversationId: String) {
        _conversations.update { current -> current.filter { it.id != conversationId } }
        _messagesByConversation.update { current -> current - conversationId }
    }

    /**
     * Sets the unread count to zero, marks every message from others READ with the user added to
     * readBy once, and sends one receipt for "all". A backend failure is ignored.
     */
    fun markConversationAsRead(conversationId: String) {
        val user = _currentUser.value
        _conversations.update { convs ->
            convs.map { if (it.id == conversationId) it.copy(unreadCount = 0) else it }
        }
        _messagesByConversation.update { messagesMap ->
            val currentList = messagesMap[conversationId] ?: emptyList()
            val updatedList = currentList.map { msg ->
                if (msg.senderId != user.id) {
                    val updatedReadBy = if (msg.readBy.contains(user.id)) msg.readBy else msg.readBy + user.id
                    msg.copy(status = MessageStatus.READ, readBy = updatedReadBy)
                } else {
                    msg
                }
            }
            messagesMap + (conversationId to updatedList)
        }
        try {
            ErlangBackendManager.sendReadReceipt(conversationId, "all")
        } catch (_: Exception) {}
    }

    /**
     * Marks one message READ whoever sent it, adds the user to readBy once, and sends a receipt
     * with the message id.
     */
    fun markMessageAsRead(conversationId: String, messageId: String) {
        val user = _currentUser.value
        _messagesByConversation.update { messagesMap ->
            val currentList = messagesMap[conversationId] ?: emptyList()
            val updatedList = currentList.map { msg ->
                if (msg.id == messageId) {
                    val updatedReadBy = if (msg.readBy.contains(user.id)) msg.readBy else msg.readBy + user.id
                    msg.copy(status = MessageStatus.READ, readBy = updatedReadBy)
                } else {
                    msg
                }
            }
            messagesMap + (conversationId to updatedList)
        }
        try {
            ErlangBackendManager.sendReadReceipt(conversationId, messageId)
        } catch (_: Exception) {}
    }

    /**
     * Keeps an existing unread count or sets it to 1, so the chat shows as unread without raising
     * a count that is already there.
     */
    fun markConversationAsUnread(conversationId: String) {
        _conversations.update { convs ->
            convs.map { 
                if (it.id == conversationId) it.copy(unreadCount = if (it.unreadCount > 0) it.unreadCount else 1)
                else it
            }
        }
    }

    fun toggleLockConversation(conversationId: String) {
        _conversations.update { convs ->
            convs.map { 
                if (it.id == conversationId) it.copy(isLocked = !it.isLocked)
                else it
            }
        }
    }

    fun setCustomWallpaperForConversation(conversationId: String, wallpaperUri: String?) {
        _conversations.update { convs ->
            convs.map { 
                if (it.id == conversationId) it.copy(customWallpaperUri = wallpaperUri)
                else it
            }
        }
    }

    /**
     * Toggles one pinned message per chat. Example: with m1 pinned, pinning m2 pins m2 and unpins
     * m1; pinning m2 again clears both the chat's pinnedMessageId and m2's flag. A null id unpins
     * everything.
     */
    fun pinMessageInConversation(conversationId: String, messageId: String?) {
        _conversations.update { convs ->
            convs.map { conv ->
                if (conv.id == conversationId) {
                    val newPinnedId = if (conv.pinnedMessageId == messageId) null else messageId
                    conv.copy(pinnedMessageId = newPinnedId)
                } else conv
            }
        }
        // A chat with no message list gets no entry, because return@update hands back the map
        // unchanged.
        _messagesByConversation.update { messagesMap ->
            val currentList = messagesMap[conversationId] ?: return@update messagesMap
            // Only one message stays pinned: every other message is unpinned
            val updatedList = currentList.map { msg ->
                msg.copy(isPinned = msg.id == messageId && !msg.isPinned)
            }
            messagesMap + (conversationId to updatedList)
        }
    }

    fun clearAllCallRecords() {
        _callRecords.value = emptyList()
    }

    /**
     * points can be negative, and no floor is applied.
     */
    fun addRewardPoints(points: Int) {
        _walletState.update { it.copy(pointsReward = it.pointsReward + points) }
    }

    /**
     * Adds the amount, prepends a credit entry and returns the amount; the amount itself is not
     * checked.
     */
    fun claimRedPacket(amount: Double = 25000.0): Double {
        _walletState.update { it.copy(balance = it.balance + amount) }
        val txId = "tx_${UUID.randomUUID().toString().take(6)}"
        val newTx = WalletTransaction(
            id = txId,
            type = TransactionType.RED_PACKET,
            title = "Klaim THR Amplop Merah \uD83E\uDDE7",
            subtitle = "Berhasil masuk ke saldo GARLERIA Pay",
            amount = amount,
            isDebit = false,
            timestamp = System.currentTimeMillis()
        )
        _walletTransactions.update { listOf(newTx) + it }
        return amount
    }

    /** The other member of a direct chat, or null for a group or an unknown chat. */
    internal fun peerOf(conversationId: String): String? = _conversations.value
        .find { it.id == conversationId && it.type == ConversationType.PRIVATE }
        ?.memberIds?.firstOrNull { it != _currentUser.value.id }

    /** The chat this side keeps for a frame from [peer] (a jid or user id) sent under [wireId]. */
    internal fun localConversationId(peer: String, wireId: String): String {
        // Only the local part of a jid is compared. Example: "budi@host" with wire id
        // "conv_p2p_budi_user_me" returns that id when such a chat exists, or else a PRIVATE chat
        // whose members include "budi", or else the wire id unchanged.
        val peerId = peer.substringBefore("@")
        return _conversations.value.let { list ->
            list.find { it.id == wireId }
                ?: list.find { it.type == ConversationType.PRIVATE && it.memberIds.contains(peerId) }
        }?.id ?: wireId
    }

    /**
     * Both sides build the same id: each id loses any "@" suffix, is lowercased and trimmed, and
     * the two are sorted. Example: ("user_me", "Budi@host") and ("budi", "user_me") both give
     * "conv_p2p_budi_user_me".
     */
    fun generate1On1ConversationId(user1Id: String, user2Id: String): String {
        val cleanId1 = user1Id.substringBefore("@").lowercase().trim()
        val cleanId2 = user2Id.substringBefore("@").lowercase().trim()
        val sortedIds = listOf(cleanId1, cleanId2).sorted()
        return "conv_p2p_${sortedIds[0]}_${sortedIds[1]}"
    }

    /**
     * Returns the id of an existing chat with this user, found by the pair id or by PRIVATE
     * membership; that id can differ from the pair id. Otherwise it adds a new PRIVATE chat under
     * the pair id and returns that id.
     */
    fun getOrCreateConversationWithUser(user: User): String {
        val currentUser = _currentUser.value
        val conversationId = generate1On1ConversationId(currentUser.id, user.id)

        val existingConv = _conversations.value.find { conv ->
            conv.id == conversationId ||
                    (conv.type == ConversationType.PRIVATE && conv.memberIds.contains(user.id))
        }

        if (existingConv != null) {
            return existingConv.id
        }

        // A new chat opens with a constant greeting preview, the current time and SENT status, so
        // it sorts to the top of the inbox.
        val newConversation = Conversation(
            id = conversationId,
            type = ConversationType.PRIVATE,
            name = user.displayName,
            avatarUrl = user.avatarUrl,
            lastMessage = "Mulai percakapan baru di GARLERIA",
            lastMessageTime = System.currentTimeMillis(),
            lastMessageType = MessageType.TEXT,
            lastMessageStatus = MessageStatus.SENT,
            lastMessageSenderId = currentUser.id,
            unreadCount = 0,
            memberIds = listOf(currentUser.id, user.id)
        )

        // Seeding runs on several coroutines at once: one that got here first may have added it
        _conversations.update { current ->
            if (current.any { it.id == conversationId }) current
            else (listOf(newConversation) + current).sortedByDescending { it.lastMessageTime }
        }
        return conversationId
    }

    /**
     * Finds the partner's user by id, or by username without its @, and creates a verified user
     * when none exists; then it opens the 1-on-1 chat. With a catalogue item it sends an inquiry
     * through sendMessage, so the text goes out like any typed message.
     */
    fun openChatWithPartner(partner: HubPartner, catalogItem: PartnerCatalogItem? = null): String {
        val existingUser = _availableUsers.value.find { it.id == partner.userId || it.username.equals(partner.garleriaUsername.removePrefix("@"), ignoreCase = true) }
        val user: User = if (existingUser != null) {
            existingUser
        } else {
            val cleanUsername = partner.garleriaUsername.removePrefix("@")
            val newUser = User(
                id = partner.userId,
                username = cleanUsername,
                displayName = partner.name,
                avatarUrl = partner.avatarUrl,
                bio = partner.description,
                phone = partner.phone,
                isOnline = true,
                isIdentityVerified = true
            )
            _availableUsers.update { list -> list + newUser }
            newUser
        }

        val convId = getOrCreateConversationWithUser(user)

        if (catalogItem != null) {
            // Locale.GERMAN groups the price with dots, so 35,000.0 prints as "Rp 35.000".
            val inquiryText = String.format(Locale.GERMAN, "Halo %s, saya tertarik dengan '%s' (Rp %,.0f) dari katalog Layanan Hub GARLERIA. Apakah produk ini tersedia?", partner.name, catalogItem.name, catalogItem.price)
            sendMessage(convId, inquiryText)
        }

        return convId
    }

    fun registerPartner(
        name: String,
        garleriaUsername: String,
        category: String,
        description: String,
        address: String,
        phone: String,
        initialProducts: List<PartnerCatalogItem>
    ): HubPartner {
        // Example: " @Warung_X" becomes "warung_x", the partner's user id becomes
        // "user_partner_warung_x", and the partner id is "partner_warung_x_" plus four random
        // characters. Repeated registrations therefore make separate partners that share one user.
        val cleanUsername = garleriaUsername.trim().removePrefix("@").lowercase()
        val partnerUserId = "user_partner_${cleanUsername}"

        // 1. Daftarkan pengguna partner ke daftar kontak/pengguna jika belum ada
        var partnerUser = _availableUsers.value.find { it.username.equals(cleanUsername, ignoreCase = true) || it.id == partnerUserId }
        // An existing user with this username or id is reused as it is, keeping its own avatar and
        // phone.
        if (partnerUser == null) {
            val newUser = User(
                id = partnerUserId,
                username = cleanUsername,
                displayName = name,
                avatarUrl = "https://images.unsplash.com/photo-1556740738-b6a63e27c4df?w=200",
                bio = "Akun Resmi Mitra GARLERIA: $description",
                phone = phone.ifEmpty { "+62 812-0000-1111" },
                isOnline = true,
                isIdentityVerified = true
            )
            _availableUsers.update { it + newUser }
            partnerUser = newUser
        }

        val partnerId = "partner_${cleanUsername}_${java.util.UUID.randomUUID().toString().take(4)}"
        val newPartner = HubPartner(
            id = partnerId,
            name = name,
            garleriaUsername = "@$cleanUsername",
            userId = partnerUser.id,
            category = category,
            description = description,
            address = address,
            phone = if (phone.isEmpty()) partnerUser.phone else phone,
            avatarUrl = partnerUser.avatarUrl,
            rating = 5.0f,
            operatingHours = "08.00 - 20.00 WIB",
            isVerified = true,
            catalog = initialProducts.ifEmpty {
                // With no products, one default item priced at 50,000 in the partner's category is
                // added; its id carries the current time in milliseconds.
                listOf(
                    PartnerCatalogItem(
                        id = "prod_${System.currentTimeMillis()}_1",
                        name = "Paket Layanan / Produk Utama",
                        price = 50000.0,
                        description = "Layanan atau produk resmi dari $name via akun GARLERIA.",
                        category = category
                    )
                )
            }
        )

        // The new partner goes first in the hub list.
        _hubPartners.update { listOf(newPartner) + it }
        return newPartner
    }

    // ====================================================================
    // MODUL TIM KERJA (TEAMS) & EKSPIRASI
    // ====================================================================
    fun createTeam(
        name: String,
        projectGoal: String,
        durationDays: Int = 7,
        selectedMemberIds: List<String>,
        defaultCommitment: MemberCommitment = MemberCommitment.FOLLOW_ADMIN
    ): String {
        // Creates a TEAM chat led by the current user and returns its id. Selected ids that are
        // not in the registry are skipped. The leader follows the admin; members get
        // defaultCommitment, with 7 commitment days for SEVEN_DAYS and the team length otherwise.
        val active = _currentUser.value

        val convId = "conv_team_${java.util.UUID.randomUUID().toString().take(6)}"
        val now = System.currentTimeMillis()
        // durationDays * 24 * 3600 is Int math, and the 1000L widens the last step to Long: 7 days
        // gives 604,800,000 ms.
        val expiresAt = now + (durationDays * 24 * 3600 * 1000L)

        // Daftarkan admin/pembuat grup otomatis sebagai anggota dan leader
        val initialMembers = mutableListOf(
            TeamMember(
                userId = active.id,
                userName = active.displayName,
                userAvatar = active.avatarUrl,
                role = TeamRole.LEADER,
                commitment = MemberCommitment.FOLLOW_ADMIN,
                commitmentDays = durationDays
            )
        )

        // Tambahkan anggota yang dipilih
        for (memId in selectedMemberIds) {
            val user = availableUsers.find { it.id == memId }
            if (user != null) {
                initialMembers.add(
                    TeamMember(
                        userId = user.id,
                        userName = user.displayName,
                        userAvatar = user.avatarUrl,
                        role = TeamRole.MEMBER,
                        commitment = defaultCommitment,
                        commitmentDays = if (defaultCommitment == MemberCommitment.SEVEN_DAYS) 7 else durationDays
                    )
                )
            }
        }

        // A blank goal gets a default text.
        val teamMetadata = TeamMetadata(
            leaderId = active.id,
            leaderName = active.displayName,
            durationDays = durationDays,
            createdAt = now,
            expiresAt = expiresAt,
            isExpired = false,
            projectGoal = projectGoal.ifBlank { "Target & koordinasi kerja tim" },
            members = initialMembers
        )

        // memberIds mirrors the team member list built above, leader first.
        val newTeamConv = Conversation(
            id = convId,
            type = ConversationType.TEAM,
            name = name,
            avatarUrl = "https://images.unsplash.com/photo-1522071820081-009f0129c71c?w=200",
            lastMessage = "Tim kerja dibentuk oleh ${active.displayName}. Masa aktif: $durationDays hari.",
            lastMessageTime = now,
            lastMessageType = MessageType.SYSTEM,
            lastMessageStatus = MessageStatus.READ,
            lastMessageSenderId = active.id,
            unreadCount = 0,
            memberIds = initialMembers.map { it.userId },
            adminIds = listOf(active.id),
            teamMetadata = teamMetadata,
            contactTags = listOf("Tim Inti")
        )

        _conversations.update { current ->
            val updated = listOf(newTeamConv) + current
            // The conversation list is kept ordered by last message time, newest first, not by
            // insertion.
            updated.sortedWith(CreateTeamConversationOrder())
        }

        // Pesan sistem otomatis di percakapan tim
        val welcomeMsg = Message(
            id = "msg_${java.util.UUID.randomUUID().toString().take(8)}",
            conversationId = convId,
            senderId = active.id,
            senderName = "Sistem GARLERIA",
            content = "💼 Tim kerja '$name' resmi aktif untuk $durationDays hari ke depan. Target: ${newTeamConv.teamMetadata?.projectGoal}",
            type = MessageType.SYSTEM,
            timestamp = now
        )
        _messagesByConversation.update { current ->
            val existing = current[convId] ?: emptyList()
            current + (convId to (existing + welcomeMsg))
        }

        return convId
    }

    /**
     * Extends a team chat and posts a system notice, returning false when no team chat has this
     * id. A team that is expired or due counts from now; an active one counts from its current
     * end. Example: a team ending in 2 days, extended by 7, ends in 9 days; one that ended
     * yesterday ends 7 days from now.
     */
    fun extendTeam(conversationId: String, additionalDays: Int = 7): Boolean {
        val active = _currentUser.value
        var wasSuccess = false

        _conversations.update { current ->
            current.map { conv ->
                if (conv.id == conversationId && conv.teamMetadata != null) {
                    val tm = conv.teamMetadata
                    val currentExp = if (tm.isDueOrExpired) System.currentTimeMillis() else tm.expiresAt
                    val nextExp = currentExp + (additionalDays * 24 * 3600 * 1000L)
                    val nextDuration = tm.durationDays + additionalDays

                    wasSuccess = true
                    conv.copy(
                        lastMessage = "Masa aktif tim diperpanjang +${additionalDays} hari oleh ${active.displayName}.",
                        teamMetadata = tm.copy(
                            durationDays = nextDuration,
                            expiresAt = nextExp,
                            isExpired = false,
                            extensionCount = tm.extensionCount + 1
                        )
                    )
                } else conv
            }
        }

        // The notice goes through sendMessage, which overwrites the preview set just above with
        // the notice text.
        if (wasSuccess) {
            scope.launch { extendTeamSync(conversationId) }
            sendMessage(
                conversationId = conversationId,
                content = "⏱️ Pemimpin tim (${active.displayName}) telah memperpanjang masa aktif tim selama +$additionalDays hari.",
                type = MessageType.SYSTEM
            )
        }

        return wasSuccess
    }

    /**
     * Removes the user from the team's members and member ids. The name in the messages comes from
     * the registry, or from the current user when the id is unknown.
     */
    fun leaveTeam(conversationId: String, userId: String): Boolean {
        val leavingUser = availableUsers.find { it.id == userId } ?: _currentUser.value
        var success = false

        _conversations.update { current ->
            current.map { conv ->
                if (conv.id == conversationId && conv.teamMetadata != null) {
                    val tm = conv.teamMetadata
                    val updatedMembers = tm.members.filter { it.userId != userId }
                    val updatedMemberIds = conv.memberIds.filter { it != userId }

                    success = true
                    conv.copy(
                        lastMessage = "${leavingUser.displayName} telah meninggalkan tim.",
                        memberIds = updatedMemberIds,
                        teamMetadata = tm.copy(members = updatedMembers)
                    )
                } else conv
            }
        }

        if (success) {
            sendMessage(
                conversationId = conversationId,
                content = "👋 ${leavingUser.displayName} telah memilih keluar (left) dari tim kerja.",
                type = MessageType.SYSTEM
            )
        }
        return success
    }

    /**
     * Sets an exact end time. Example: a team created at T with a new end of T + 36 hours gets
     * durationDays 1, because whole days round down and the result is at least 1; an end before
     * creation also gives 1. An end at or before now marks the team expired.
     */
    fun setTeamExpirationDate(conversationId: String, newExpiresAt: Long): Boolean {
        val active = _currentUser.value
        var wasSuccess = false
        // The date uses Indonesian month names in the device time zone.
        val formatter = java.text.SimpleDateFormat("dd MMMM yyyy, HH:mm", java.util.Locale("id", "ID"))
        val dateStr = formatter.format(java.util.Date(newExpiresAt))

        _conversations.update { current ->
            current.map { conv ->
                if (conv.id == conversationId && conv.teamMetadata != null) {
                    val tm = conv.teamMetadata
                    val isNowExpired = newExpiresAt <= System.currentTimeMillis()
                    // Kalkulasi ulang selisih hari sejak tim dibuat (minimal 1 hari)
                    val diffDays = ((newExpiresAt - tm.createdAt) / (24L * 60 * 60 * 1000)).toInt().coerceAtLeast(1)

                    wasSuccess = true
                    conv.copy(
                        lastMessage = "Tanggal kedaluwarsa tim diperbarui ke $dateStr oleh ${active.displayName}.",
                        teamMetadata = tm.copy(
                            expiresAt = newExpiresAt,
                            isExpired = isNowExpired,
                            durationDays = diffDays,
                            extensionCount = tm.extensionCount + 1
                        )
                    )
                } else conv
            }
        }

        if (wasSuccess) {
            scope.launch { syncTeamExpirationDate(conversationId, newExpiresAt) }
            sendMessage(
                conversationId = conversationId,
                content = "📅 Pemimpin tim (${active.displayName}) telah mengatur ulang batas kedaluwarsa tim menjadi: $dateStr.",
                type = MessageType.SYSTEM
            )
        }

        return wasSuccess
    }

    /**
     * The trimmed goal is stored and shown, while the backend sync receives the text as passed.
     */
    fun updateTeamProjectGoal(conversationId: String, newGoal: String): Boolean {
        val active = _currentUser.value
        var success = false

        _conversations.update { current ->
            current.map { conv ->
                if (conv.id == conversationId && conv.teamMetadata != null) {
                    success = true
                    conv.copy(
                        lastMessage = "Sasaran tim diperbarui: ${newGoal.trim()}",
                        teamMetadata = conv.teamMetadata.copy(projectGoal = newGoal.trim())
                    )
                } else conv
            }
        }

        if (success) {
            scope.launch { syncTeamProjectGoalMetadata(conversationId, newGoal) }
            sendMessage(
                conversationId = conversationId,
                content = "🎯 Pemimpin tim (${active.displayName}) memperbarui sasaran kerja tim: ${newGoal.trim()}",
                type = MessageType.SYSTEM
            )
        }

        return success
    }

    /**
     * Only posts a system request in the chat and returns true.
     */
    fun requestTeamExtension(conversationId: String): Boolean {
        val currentUser = _currentUser.value
        // Send an alert message in the team chat to request extension
        sendMessage(
            conversationId,
            "📢 Permintaan Perpanjangan: ${currentUser.displayName} meminta pemimpin tim untuk memperpanjang siklus hidup tim kerja.",
            MessageType.SYSTEM
        )
        return true
    }

    /**
     * Closes the team by setting its end one second in the past and isExpired to true, then posts
     * a notice when the team was found.
     */
    fun terminateTeam(conversationId: String): Boolean {
        val currentUser = _currentUser.value
        var isTeamFound = false
        val now = System.currentTimeMillis()
        // Atomically update conversation to mark team as expired/actively closed
        _conversations.update { list ->
            list.map {
                if (it.id == conversationId && it.teamMetadata != null) {
                    isTeamFound = true
                    val closedMeta = it.teamMetadata.copy(
                        expiresAt = now - 1000L,
                        isExpired = true
                    )
                    it.copy(
                        lastMessage = "Siklus hidup tim kerja telah ditutup oleh ${currentUser.displayName}.",
                        teamMetadata = closedMeta
                    )
                } else it
            }
        }

        if (isTeamFound) {
            // Send informative message in team room
            sendMessage(
                conversationId,
                "🛑 Pemimpin tim (${currentUser.displayName}) telah mengakhiri siklus hidup tim kerja ini.",
                MessageType.SYSTEM
            )
        }
        return isTeamFound
    }

    // ---------------------------------------------------------------------------
    // CHAT BRANCHES / THREADS / COLLABORATION BOARDS (TOPICS)
    // ---------------------------------------------------------------------------


    fun createBranch(
        conversationId: String,
        sourceMessageId: String? = null,
        title: String,
        description: String = "",
        assignedMembers: List<String> = emptyList(),
        customChecklistTitles: List<String>? = null
    ): ChatBranch {
        // Adds a branch at the head of the list and announces it in the parent chat. Without
        // custom titles, or with an empty title list, the checklist has the five default stages.
        // Without assignees, the creator's display name is the only one.
        val currentUser = _currentUser.value
        val branchId = "branch_${UUID.randomUUID().toString().take(8)}"

        val defaultTasks = listOf(
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Planning", false),
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Action", false),
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Doing", false),
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Implementation", false),
            ChecklistItem("cl_${UUID.randomUUID().toString().take(6)}", "Correction", false)
        )

        val checklist = if (customChecklistTitles.isNullOrEmpty()) {
            defaultTasks
        } else {
            customChecklistTitles.map { listTitle ->
                ChecklistItem(
                    id = "cl_${UUID.randomUUID().toString().take(6)}",
                    title = listTitle,
                    isCompleted = false
                )
            }
        }

        // Assignees are display names, not user ids.
        val assignees = if (assignedMembers.isEmpty()) listOf(currentUser.displayName) else assignedMembers

        val branch = ChatBranch(
            id = branchId,
            conversationId = conversationId,
            sourceMessageId = sourceMessageId,
            title = title,
            description = description,
            createdBy = currentUser.id,
            creatorName = currentUser.displayName,
            assignedMembers = assignees,
            checklist = checklist
        )

        _branches.update { current -> listOf(branch) + current }

        // Send informational message in parent chat related to branch creation
        sendMessage(
            conversationId,
            "🎯 Topik/Branch Tugas baru dibuat: '$title' [Status: Kerjakan (To Do) • 0% selesai]. Anggota dapat melaporkan dan menceklist progress tugas.",
            MessageType.SYSTEM
        )

        return branch
    }

    /**
     * Flips one item, stamping or clearing who completed it and when, then posts a progress notice
     * through sendMessage. The return value is true even when no branch has this id; in that case
     * no notice is sent.
     */
    fun toggleChecklistItem(branchId: String, itemId: String): Boolean {
        val currentUser = _currentUser.value

        var updatedBranch: ChatBranch? = null

        _branches.update { list ->
            list.map { branch ->
                if (branch.id == branchId) {
                    val updatedChecklist = branch.checklist.map { item ->
                        if (item.id == itemId) {
                            val willComplete = !item.isCompleted
                            item.copy(
                                isCompleted = willComplete,
                                completedBy = if (willComplete) currentUser.displayName else null,
                                completedAt = if (willComplete) System.currentTimeMillis() else null
                            )
                        } else {
                            item
                        }
                    }
                    val b = branch.copy(checklist = updatedChecklist)
                    updatedBranch = b
                    b
                } else {
                    branch
                }
            }
        }

        updatedBranch?.let { branch ->
            // Auto-send progress alert report
            val percent = branch.progressPercentage
            val statusText = branch.getStatusDisplay()
            sendMessage(
                branch.conversationId,
                "✅ Pembaruan Tugas '${branch.title}': Progres saat ini $statusText ($percent%) dilaporkan oleh ${currentUser.displayName}.",
                MessageType.SYSTEM
            )
        }
        return true
    }

    /**
     * Sets a manual status on the branch and leaves the checklist as it is.
     */
    fun updateBranchStatus(branchId: String, newStatus: BranchStatus) {
        _branches.update { list ->
            list.map { branch ->
                if (branch.id == branchId) {
                    branch.copy(customStatus = newStatus)
                } else {
                    branch
                }
            }
        }
    }

    // ---------------------------------------------------------------------------
    // STORAGE & RETENTION POLICY
    // ---------------------------------------------------------------------------

    fun updateStoragePolicy(settings: StoragePolicySettings) {
        _storagePolicy.value = settings
    }

    /**
     * Records the admin on the chat and posts a takeover notice so other admins see who is
     * answering. The notice, sent through sendMessage, then replaces the preview text set just
     * above.
     */
    fun claimSharedInboxChat(conversationId: String, adminName: String) {
        _conversations.update { convs ->
            convs.map { c ->
                if (c.id == conversationId) {
                    c.copy(
                        sharedInboxAssignedAdmin = adminName,
                        lastMessage = "Obrolan sedang ditangani oleh: $adminName"
                    )
                } else c
            }
        }
        sendMessage(
            conversationId,
            "👤 Obrolan ini telah diambil alih dan sedang ditangani oleh: $adminName (Mencegah dobel balas antar admin).",
            MessageType.SYSTEM
        )
    }

    fun updateAutoReplyConfig(config: AutoReplyEngineConfig) {
        _autoReplyEngineConfig.value = config
    }

    /**
     * Adds an enabled rule at the head of the list and sends it to the server. Keywords are split
     * on commas, trimmed and lowercased, and empty ones are dropped: "Harga, Ongkir ,, " gives
     * [harga, ongkir] and the default title "Aturan: harga".
     */
    fun addAutoReplyRule(
        keyword: String,
        replyMessage: String,
        title: String = "",
        matchType: AutoReplyMatchType = AutoReplyMatchType.CONTAINS,
        category: AutoReplyCategory = AutoReplyCategory.FAQ,
        scope: AutoReplyScope = AutoReplyScope.ALL_CHATS,
        priority: Int = 5
    ) {
        val newId = "ar_${java.util.UUID.randomUUID().toString().take(6)}"
        val parsedKws = keyword.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val defTitle = if (title.isBlank()) {
            if (parsedKws.isNotEmpty()) "Aturan: ${parsedKws.first()}" else "Aturan Baru"
        } else title
        
        val rule = AutoReplyRule(
            id = newId,
            title = defTitle,
            triggerKeyword = keyword.trim().lowercase(),
            keywords = parsedKws,
            replyMessage = replyMessage.trim(),
            matchType = matchType,
            category = category,
            scope = scope,
            isEnabled = true,
            priority = priority
        )
        // The launch below names ChatRepository.scope because the scope parameter, an
        // AutoReplyScope, hides the object's coroutine scope inside this function.
        _autoReplyRules.update { listOf(rule) + it }

        // Fire-and-forget on the Default dispatcher. It passes the raw, untrimmed keyword and
        // reply; the rule then takes the id the server gave it.
        ChatRepository.scope.launch {
            addAutoReplyRuleRemote(newId, keyword, replyMessage)
        }
    }

    /**
     * Replaces the rule that has the same id. Keywords that are given are kept; an empty list is
     * rebuilt from triggerKeyword the way addAutoReplyRule builds it. An unknown id changes
     * nothing.
     */
    fun updateAutoReplyRule(rule: AutoReplyRule) {
        val parsedKws = if (rule.keywords.isNotEmpty()) {
            rule.keywords
        } else {
            rule.triggerKeyword.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        }
        val updatedRule = rule.copy(keywords = parsedKws)
        _autoReplyRules.update { list ->
            list.map { if (it.id == rule.id) updatedRule else it }
        }
    }

    /**
     * Flips isEnabled on one rule; disabled rules are skipped by evaluateAutoReplyRule.
     */
    fun toggleAutoReplyRule(id: String) {
        _autoReplyRules.update { list ->
            list.map { rule ->
                if (rule.id == id) {
                    rule.copy(isEnabled = !rule.isEnabled)
                } else {
                    rule
                }
            }
        }
    }

    /**
     * Removed locally first; the server deletion runs on scope afterwards.
     */
    fun deleteAutoReplyRule(ruleId: String) {
        _autoReplyRules.update { list -> list.filter { it.id != ruleId } }
        scope.launch { persistAutoReplyRuleDeletion(ruleId) }
    }

    /**
     * Counts a hit and stamps its time on the rule; an unknown id changes nothing.
     */
    fun recordRuleTriggered(ruleId: String) {
        _autoReplyRules.update { list ->
            list.map { rule ->
                if (rule.id == ruleId) {
                    rule.copy(
                        triggerCount = rule.triggerCount + 1,
                        lastTriggeredAt = System.currentTimeMillis()
                    )
                } else rule
            }
        }
    }

    /**
     * Restores the seven seeded rules with their seeded values, dropping any rules that were added
     * or edited.
     */
    fun resetAutoReplyPresets() {
        _autoReplyRules.value = initialAutoReplies
    }

    // --- Enterprise Advanced Tools State ---

    /**
     * Formats dynamic variable placeholders in templates.
     * Supports: {name}, {sender_name}, {time}, {date}, {conv_name}, {my_name}, {app_name}
     */
    private fun formatReplyTemplate(template: String, senderName: String, conversationName: String): String {
        // Template tokens are replaced by literal text in a set order. The time uses HH:mm in the
        // device time zone followed by the literal label WIB, and the date uses Indonesian month
        // names.
        val now = System.currentTimeMillis()
        val timeFormat = java.text.SimpleDateFormat("HH:mm 'WIB'", java.util.Locale("id", "ID"))
        val dateFormat = java.text.SimpleDateFormat("dd MMMM yyyy", java.util.Locale("id", "ID"))
        
        val formattedTime = timeFormat.format(java.util.Date(now))
        val formattedDate = dateFormat.format(java.util.Date(now))
        val myName = _currentUser.value.displayName

        return template
            .replace("{sender_name}", senderName)
            .replace("{name}", senderName)
            .replace("{time}", formattedTime)
            .replace("{date}", formattedDate)
            .replace("{conv_name}", conversationName)
            .replace("{my_name}", myName)
            .replace("{app_name}", "GARLERIA")
    }

    /**
     * Evaluates incoming message against auto-reply rules.
     * Returns [AutoReplyMatchResult] if a match was found (respecting conversation cooldowns),
     * or null if no reply should be delivered.
     */
    fun evaluateAutoReplyRule(
        messageContent: String,
        senderName: String = "Pengguna",
        conversationName: String = "Obrolan",
        conversationType: ConversationType = ConversationType.PRIVATE,
        conversationId: String? = null,
        ignoreScope: Boolean = false,
        ignoreCooldown: Boolean = false
    ): AutoReplyMatchResult? {
        // Returns the first enabled rule, by descending priority, that fits the scope and matches
        // the text. A match stamps the conversation's cooldown; a miss does not.
        // sortedByDescending is stable, so equal priorities keep their list order.
        val config = _autoReplyEngineConfig.value
        if (!config.isEnabled) return null

        // 1. Check Cooldown (if conversationId is provided)
        val now = System.currentTimeMillis()
        // Example: with cooldownSeconds 30 and a reply 10 seconds ago, now − last is 10,000 ms,
        // under 30,000, so the message gets no reply. A chat that has never been answered reads 0
        // and passes.
        if (conversationId != null && !ignoreCooldown) {
            val lastReplyTime = conversationCooldownMap[conversationId] ?: 0L
            val cooldownMs = config.cooldownSeconds * 1000L
            if (now - lastReplyTime < cooldownMs) {
                // Cooldown active! Suppressed.
                return null
            }
        }

        // 2. Evaluate rules
        val cleanContent = messageContent.trim().lowercase()
        // Blank text returns after the cooldown check but before any rule is tried.
        if (cleanContent.isEmpty()) return null

        val activeRules = _autoReplyRules.value
            .filter { it.isEnabled }
            .sortedByDescending { it.priority }

        for (rule in activeRules) {
            // Scope Filter Matcher
            if (!ignoreScope) {
                // Private chats take DIRECT_ONLY rules, group and team chats take GROUPS_ONLY,
                // official and assistant chats take OFFICIAL_ONLY, and ALL_CHATS fits every type.
                val scopeMatches = when (rule.scope) {
                    AutoReplyScope.ALL_CHATS -> true
                    AutoReplyScope.DIRECT_ONLY -> conversationType == ConversationType.PRIVATE
                    AutoReplyScope.GROUPS_ONLY -> conversationType == ConversationType.GROUP || conversationType == ConversationType.TEAM
                    AutoReplyScope.OFFICIAL_ONLY -> conversationType == ConversationType.OFFICIAL_ACCOUNT || conversationType == ConversationType.AI_ASSISTANT
                }
                if (!scopeMatches) continue
            }

            // Content Filter Matcher (handles keywords, multi-keywords, and RegEx)
            val matchedKwString = findMatchingKeyword(cleanContent, rule)
            if (matchedKwString != null) {
                val finalReply = formatReplyTemplate(rule.replyMessage, senderName, conversationName)
                // The label line is added after the template is expanded, so the label itself is
                // not expanded.
                val prefixLabel = if (config.includeAutoReplyTag) "🤖 [Auto-Reply]:\n" else ""
                val finalizedReply = prefixLabel + finalReply

                // Apply Cooldown registry updates
                if (conversationId != null) {
                    // The cooldown is stamped at the match, even if the caller does not send the
                    // reply.
                    conversationCooldownMap[conversationId] = now
                }

                return AutoReplyMatchResult(
                    rule = rule,
                    matchedKeyword = matchedKwString,
                    evaluatedReply = finalizedReply
                )
            }
        }
        
        return null
    }

    /**
     * Returns the first of the rule's keywords that matches, or null. The content is already
     * trimmed and lowercased. EXACT needs the whole message to equal a keyword, while STARTS_WITH
     * and CONTAINS test a prefix or any substring, so "pesanan" matches the keyword "pesan". REGEX
     * keywords are compiled case-insensitively, and one that fails to compile counts as no match.
     */
    private fun findMatchingKeyword(cleanContent: String, rule: AutoReplyRule): String? {
        val kws = rule.getAllKeywords()
        if (kws.isEmpty()) return null

        return when (rule.matchType) {
            AutoReplyMatchType.EXACT -> {
                kws.firstOrNull { kw -> cleanContent.equals(kw, ignoreCase = true) }
            }
            AutoReplyMatchType.STARTS_WITH -> {
                kws.firstOrNull { kw -> cleanContent.startsWith(kw, ignoreCase = true) }
            }
            AutoReplyMatchType.CONTAINS -> {
                kws.firstOrNull { kw -> cleanContent.contains(kw, ignoreCase = true) }
            }
            AutoReplyMatchType.REGEX -> {
                kws.firstOrNull { kw ->
                    try {
                        val regex = Regex(kw, RegexOption.IGNORE_CASE)
                        regex.containsMatchIn(cleanContent)
                    } catch (_: Exception) {
                        false
                    }
                }
            }
        }
    }

    /**
     * Injects a simulated incoming message from a customer contact.
     */
    fun simulateIncomingCustomerMessage(
        conversationId: String,
        content: String,
        senderName: String = "Pelanggan Baru"
    ) {
        // Plays the incoming sound before the conversation lookup, then returns when the chat is
        // unknown. The message comes from a constant customer id and is appended, then shown as
        // the chat preview with the sender name in front.
        appContext?.let { GarleriaSoundPlayer.playSignatureSound(it) }

        val targetConv = _conversations.value.firstOrNull { it.id == conversationId } ?: return

        val incomingId = "msg_sim_${java.util.UUID.randomUUID().toString().take(8)}"
        val timestamp = System.currentTimeMillis()
        val incomingMsg = Message(
            incomingId,
            conversationId,
            "user_customer_sim",
            senderName,
            "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
            content,
            MessageType.TEXT,
            status = MessageStatus.READ,
            timestamp = timestamp
        )

        _messagesByConversation.update { map ->
            val existing = map[conversationId] ?: emptyList()
            map + (conversationId to (existing + incomingMsg))
        }

        // Update the conversation preview and keep the list ordered by latest activity
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) {
                    conv.copy(
                        lastMessage = "$senderName: $content",
                        lastMessageTime = timestamp,
                        lastMessageType = MessageType.TEXT,
                        lastMessageStatus = MessageStatus.READ,
                        lastMessageSenderId = "user_customer_sim"
                    )
                } else conv
            }.sortedByDescending { it.lastMessageTime }
        }

        // Evaluation runs on Dispatchers.Default. It uses the name and type captured in targetConv
        // before the preview update; a matching rule's reply quotes the incoming message.
        scope.launch {
            simulateIncomingCustomerMessageReply(content, senderName, targetConv, conversationId, incomingId)
        }
    }

    /**
     * Answers a customer's incoming chat message by the auto-reply rules, as
     * simulateIncomingCustomerMessage does: a match (at most once per the engine's cooldown for
     * the conversation) is recorded, and its reply goes to the customer through sendMessage,
     * quoting the message.
     */
    fun answerCustomerMessage(conversationId: String, senderId: String, content: String, senderName: String, incomingId: String) {
        // The id is resolved again, so an id from the wire reaches the chat this side keeps for
        // the sender.
        val convId = localConversationId(senderId, conversationId)
        val conv = _conversations.value.firstOrNull { it.id == convId } ?: return
        // The cooldown is keyed by the local chat id, so replies in one chat do not hold back
        // another.
        val match = evaluateAutoReplyRule(content, senderName, conv.name, conv.type, conv.id) ?: return
        recordRuleTriggered(match.rule.id)
        scope.launch {
            // The reply is sent from a new coroutine rather than inline, quoting the incoming text
            // and sender.
            sendMessage(conv.id, match.evaluatedReply, replyToMessageId = incomingId, replyToContent = content, replyToSenderName = senderName)
        }
    }

    /**
     * Broadcast Campaign Engine
     * Blasts a unified message to all conversation IDs matching a specified target contact tag.
     */
    fun sendBroadcastCampaign(
        title: String,
        messageText: String,
        targetTag: String
    ): BroadcastCampaign {
        // "Semua Kontak" targets every chat; any other tag picks the chats whose contactTags hold
        // that exact name. Counts have a floor of 1, so a tag with no chats records one target and
        // one delivery while sending nothing.
        val allConvs = _conversations.value
        
        // Filter target conversations based on selected tag
        val targets = if (targetTag == "Semua Kontak") {
            allConvs
        } else {
            allConvs.filter { it.contactTags.contains(targetTag) }
        }

        val campId = "camp_${java.util.UUID.randomUUID().toString().substring(0, 6)}"
        val campaign = BroadcastCampaign(
            id = campId,
            title = title,
            messageText = messageText,
            targetTag = targetTag,
            targetContactCount = targets.size.coerceAtLeast(1),
            sentAt = System.currentTimeMillis(),
            deliveredCount = targets.size.coerceAtLeast(1)
        )

        // The campaign is recorded before sending. Each target then gets its own sendMessage call,
        // with its own id, outbox entry and remote send.
        _broadcastCampaigns.update { listOf(campaign) + it }

        // Inject the message directly into each target chat room
        targets.forEach { chat ->
            sendMessage(
                conversationId = chat.id,
                content = "📢 [SIARAN MASSAL: $title]\n$messageText",
                type = MessageType.TEXT
            )
        }

        return campaign
    }

    /**
     * Contact Management Centre
     */
    fun addContactTag(name: String, colorHex: Long = 0xFF00A884) {
        // Appends a tag with a random id; the name is not checked against existing tags.
        val tagId = "tag_${java.util.UUID.randomUUID().toString().substring(0, 6)}"
        val newTag = ContactTag(id = tagId, name = name, colorHex = colorHex)
        _contactTags.update { it + newTag }
    }

    /**
     * Toggles one occurrence of the name on the chat: if present it is removed, and if absent it
     * is added at the end.
     */
    fun toggleTagForConversation(conversationId: String, tagName: String) {
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) {
                    val currentTags = conv.contactTags.toMutableList()
                    if (currentTags.contains(tagName)) {
                        currentTags.remove(tagName)
                    } else {
                        currentTags.add(tagName)
                    }
                    conv.copy(contactTags = currentTags)
                } else conv
            }
        }
    }

    /**
     * Custom Webhooks Manager
     */
    fun addWebhook(name: String, endpointUrl: String, triggerEvent: String = "Pesan Masuk (on_message_received)") {
        // New hooks start enabled and go first in the list; nothing is sent until testWebhook
        // runs.
        val whId = "wh_${java.util.UUID.randomUUID().toString().substring(0, 6)}"
        val whook = WebhookConfig(
            id = whId,
            name = name,
            endpointUrl = endpointUrl,
            triggerEvent = triggerEvent,
            isEnabled = true
        )
        _webhooks.update { listOf(whook) + it }
    }

    /**
     * POSTs a ping to the webhook's URL and records the answer's status, or why none came; returns
     * what it recorded, or null when no webhook has this id.
     */
    suspend fun testWebhook(id: String): String? {
        // An unknown id returns null before any network call.
        val hook = _webhooks.value.firstOrNull { it.id == id } ?: return null
        // Suspends for the network call, so callers need a coroutine. The text returned is stored
        // as lastStatus whatever it says.
        val status = GarleriaApiClient().pingWebhook(hook.endpointUrl, id)
        _webhooks.update { list ->
            list.map {
                if (it.id == id) {
                    it.copy(lastTriggeredAt = System.currentTimeMillis(), lastStatus = status)
                } else it
            }
        }
        return status
    }


    // --- Broadcast Message State & Progress Controller ---

    /**
     * Membuat sesi siaran baru untuk para penerima, lalu menjalankan proses pengirimannya di latar belakang.
     */
    fun sendBroadcastMessage(
        title: String,
        messageContent: String,
        recipients: List<User>
    ): String {
        // Cancelling stops the previous worker; the previous session is replaced below without
        // being moved into history here.
        broadcastJob?.cancel() // Cancel ongoing broadcast operation if running

        val sender = _currentUser.value
        val sessionId = "bcast_${java.util.UUID.randomUUID().toString().take(8)}"
        // A blank title becomes "Pesan Siaran".
        val cleanTitle = title.trim().ifBlank { "Pesan Siaran" }
        val startTime = System.currentTimeMillis()

        // Initialize metadata recipients delivery state arrays
        val initialList = recipients.map { u ->
            val cId = getOrCreateConversationWithUser(u)
            // Each recipient is mapped to its 1-on-1 chat, creating any chat that is missing, and
            // starts QUEUED at 5% progress.
            BroadcastRecipient(
                user = u,
                conversationId = cId,
                status = BroadcastRecipientStatus.QUEUED,
                progress = 0.05f,
                stageDescription = "Menunggu antrean pengiriman..."
            )
        }

        val session = BroadcastMessageSession(
            id = sessionId,
            title = cleanTitle,
            messageContent = messageContent.trim(),
            messageType = MessageType.TEXT,
            recipients = initialList,
            status = BroadcastSessionStatus.IN_PROGRESS,
            createdAt = startTime,
            startedAt = startTime
        )

        // Published before the worker launches, so the worker's first pass finds it current.
        _currentBroadcastSession.value = session

        // Launch the delivery coroutine
        broadcastJob = scope.launch {
            broadcastWorker(initialList, sessionId, sender, messageContent)
        }

        return sessionId
    }

    /**
     * Changes one recipient in the current session, and only when the session id matches. A null
     * error, a null delivery time or a zero latency keeps the earlier value, so a later stage does
     * not wipe it.
     */
    internal fun updateRecipientStatus(
        sessionId: String,
        userId: String,
        status: BroadcastRecipientStatus,
        progress: Float,
        label: String,
        deliveredAt: Long? = null,
        latencyMs: Long = 0L,
        error: String? = null
    ) {
        _currentBroadcastSession.update { session ->
            if (session == null || session.id != sessionId) return@update session
            val updatedRecipients = session.recipients.map {
                if (it.user.id == userId) {
                    it.copy(
                        status = status,
                        progress = progress,
                        stageDescription = label,
                        errorMessage = error ?: it.errorMessage,
                        deliveredAt = deliveredAt ?: it.deliveredAt,
                        latencyMs = if (latencyMs > 0L) latencyMs else it.latencyMs
                    )
                } else it
            }
            session.copy(recipients = updatedRecipients)
        }
    }

    /**
     * Stops the worker and, when the session is still running, fails every queued or sending
     * recipient and marks the session cancelled. The current session, whether just cancelled or
     * not, is then put at the head of history with any older copy of the same id removed.
     */
    fun cancelCurrentBroadcast() {
        broadcastJob?.cancel()
        _currentBroadcastSession.update { session ->
            if (session == null || session.status != BroadcastSessionStatus.IN_PROGRESS) return@update session
            val cancelledList = session.recipients.map {
                if (it.status == BroadcastRecipientStatus.QUEUED || it.status == BroadcastRecipientStatus.SENDING) {
                    it.copy(status = BroadcastRecipientStatus.FAILED, stageDescription = "Pengiriman dibatalkan oleh pengguna", errorMessage = "Dibatalkan")
                } else it
            }
            session.copy(
                recipients = cancelledList,
                status = BroadcastSessionStatus.CANCELLED,
                completedAt = System.currentTimeMillis()
            )
        }
        // Move to sessions history
        _currentBroadcastSession.value?.let { s ->
            _broadcastSessions.update { list ->
                listOf(s) + list.filter { it.id != s.id }
            }
        }
    }

    fun clearCurrentBroadcastSession() {
        // Only hides the current session; history keeps any copy already moved there.
        _currentBroadcastSession.value = null
    }

    // --- Call States ---
    data class ActiveCall(
        val contactName: String,
        val contactAvatar: String,
        val type: CallType,
        val statusText: String = "Menghubungkan...",
        val isConnected: Boolean = false,
        val durationSeconds: Int = 0,
        val isMuted: Boolean = false,
        val isSpeakerOn: Boolean = false,
        val isVideoEnabled: Boolean = true,
        val contactId: String = "",
        val isIncoming: Boolean = false,
        val callId: String = ""
    )

    // Audio Player States keyed by Media Message ID
    data class AudioPlayerState(
        val messageId: String? = null,
        val isPlaying: Boolean = false,
        val progress: Float = 0f,
        val currentPositionMs: Int = 0,
        val durationMs: Int = 15000 // 15 detik
    )

    // Runs after every property above is built
    init {
        // Kotlin runs init blocks and property initializers in the order they are written, so this
        // block stays last: every flow and list the calls below need is assigned by now.
        seedInitialData()
        /**
         * The TTL loop, then the call-event observer, then one collector per backend event stream,
         * each running on scope for the life of the object.
         */
        startMnesiaTtlGarbageCollector()
        scope.launch { observeWebSocketCallEvents() }
        // Ephemeral-message purge and the Erlang backend's acks, reactions, read receipts, typing,
        // connection state (flushes the outbox) and presence, each for the object's whole life.
        scope.launch { purgeExpiredMessages() }
        scope.launch { collectAcks() }
        scope.launch { collectReactions() }
        scope.launch { collectReadReceipts() }
        scope.launch { collectTypingEvents() }
        scope.launch { watchConnectionState() }
        scope.launch { watchPresenceMap() }
    }
}

/**
 * Mengirim pesan siaran ke tiap penerima lewat jalur kirim biasa (sendMessage), lalu mengikuti
 * status pesan-pesan itu, sebagaimana sendMessage dan ack server menetapkannya.
 */
internal suspend fun ChatRepository.broadcastWorker(
    recipientItems: List<BroadcastRecipient>,
    sessionId: String,
    active: User,
    messageContent: String
) {
    // Start time for latency: each recipient's latency is its first delivery time minus this
    // value.
    val baseTime = System.currentTimeMillis()
    // Every recipient gets the same text, which is also how each message id is found below.
    val content = "📢 [Pesan Siaran]\n$messageContent"
    // Each recipient's message goes through the normal send path: their socket, the outbox and the acks
    val msgIds = recipientItems.associate { item ->
        sendMessage(item.conversationId, content)
        // sendMessage appends synchronously before it returns, so the last message in that chat
        // with this exact text is the one just sent. The resulting map links each recipient's user
        // id to that message id.
        item.user.id to _messagesByConversation.value[item.conversationId].orEmpty().lastOrNull { it.content == content }?.id
    }

    // Each recipient's stage follows its message's status. The session is done once none is still
    // being sent, and is followed on until each message is delivered, read or failed.
    _messagesByConversation.first { map ->
        recipientItems.forEach { item ->
            val recipientUser = item.user
            // The block runs once for the current map and again on every change to messages, so
            // stages move as acks and receipts arrive.
            val convId = item.conversationId
            // The status is looked up in the emitted map by the message id recorded above. A
            // missing message gives null, which reads as still sending.
            val status = map[convId]?.firstOrNull { it.id == msgIds[recipientUser.id] }?.status
            // The first delivery is kept; a later stage never moves it.
            val deliveredAt = _currentBroadcastSession.value?.recipients?.firstOrNull { it.user.id == recipientUser.id }?.deliveredAt
                ?: System.currentTimeMillis()
            // Never below 120 ms.
            val latency = (deliveredAt - baseTime).coerceAtLeast(120L)
            // Example: a message acked to SENT shows 70% and keeps the worker waiting, while
            // DELIVERED or READ shows 100% with a latency. A delivery 850 ms after the start
            // records 850, and one after 60 ms records 120 because of the floor.
            val (stage, progress, label) = when (status) {
                MessageStatus.SENT -> Triple(BroadcastRecipientStatus.SENT, 0.7f, "Terkirim ke server ✓")
                MessageStatus.DELIVERED -> Triple(BroadcastRecipientStatus.DELIVERED, 1.0f, "Tersampaikan di perangkat tujuan ✓✓")
                MessageStatus.READ -> Triple(BroadcastRecipientStatus.READ, 1.0f, "Dibaca oleh penerima 👁️")
                MessageStatus.FAILED -> Triple(BroadcastRecipientStatus.FAILED, 1.0f, "Gagal terkirim ⚠️")
                else -> Triple(BroadcastRecipientStatus.SENDING, 0.35f, "Mengirim payload ke gerbang server...")
            }
            // Only a message that reached the recipient has a delivery time; only a failed one an error
            val reached = status == MessageStatus.DELIVERED || status == MessageStatus.READ
            // The delivery time and latency are passed only once the message has reached the
            // recipient, and an error only for FAILED, so updateRecipientStatus keeps the earlier
            // values otherwise.
            updateRecipientStatus(
                sessionId = sessionId,
                userId = recipientUser.id,
                status = stage,
                progress = progress,
                label = label,
                deliveredAt = if (reached) deliveredAt else null,
                latencyMs = if (reached) latency else 0L,
                error = if (status == MessageStatus.FAILED) "Gagal terkirim" else null
            )
        }

        // Another session (or none) is current now: this one is no longer followed
        val session = _currentBroadcastSession.value
        // Returning true ends first, and with it this worker.
        if (session == null || session.id != sessionId) return@first true
        // The session's pendingCount decides completion, and completion is set once, while the
        // status is still IN_PROGRESS.
        if (session.pendingCount == 0 && session.status == BroadcastSessionStatus.IN_PROGRESS) {
            // Tandai sesi telah secara resmi diselesaikan
            val completedTime = System.currentTimeMillis()
            _currentBroadcastSession.update { current ->
                if (current != null && current.id == sessionId) {
                    current.copy(
                        status = BroadcastSessionStatus.COMPLETED,
                        completedAt = completedTime
                    )
                } else current
            }
        }
        // Runs on every later change as well, putting the latest copy first in history and
        // removing the older copy with the same id, so history holds one entry per session.
        if (_currentBroadcastSession.value?.status == BroadcastSessionStatus.COMPLETED) {
            _currentBroadcastSession.value?.let { updated ->
                _broadcastSessions.update { history ->
                    listOf(updated) + history.filter { it.id != updated.id }
                }
            }
        }
        // The worker keeps following a completed session until every recipient is delivered, read
        // or failed. A recipient that stays at SENT keeps it running until another broadcast
        // replaces the session or the job is cancelled.
        session.recipients.all { it.status == BroadcastRecipientStatus.DELIVERED || it.status == BroadcastRecipientStatus.READ || it.status == BroadcastRecipientStatus.FAILED }
    }
}
