package id.garleria.android.data.repository

import android.content.Context
import android.media.MediaPlayer
import id.garleria.android.data.model.AppThemeMode
import id.garleria.android.data.model.AutoReplyEngineConfig
import id.garleria.android.data.model.AutoReplyRule
import id.garleria.android.data.model.BroadcastCampaign
import id.garleria.android.data.model.BroadcastMessageSession
import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.model.ChatBranch
import id.garleria.android.data.model.ContactRequest
import id.garleria.android.data.model.ContactRequestStatus
import id.garleria.android.data.model.ContactTag
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ExtremeDataSaverConfig
import id.garleria.android.data.model.HubPartner
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MiniProgram
import id.garleria.android.data.model.MomentPost
import id.garleria.android.data.model.SmartLocalCacheStats
import id.garleria.android.data.model.StatusStory
import id.garleria.android.data.model.StoragePolicySettings
import id.garleria.android.data.model.User
import id.garleria.android.data.model.WalletState
import id.garleria.android.data.model.WalletTransaction
import id.garleria.android.data.model.WebhookConfig
import id.garleria.android.data.webrtc.WebRTCAudioManager
import id.garleria.android.data.webrtc.WebRTCManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide singleton. Each private MutableStateFlow is exposed only through asStateFlow(), so
 * code outside this object can read the state but not write it. The internal _broadcast flows are
 * the exception.
 */
object ChatRepository {
    /**
     * Runs on the Dispatchers.Default thread pool, not the main thread. The parent is a plain Job
     * rather than a SupervisorJob, so one uncaught failure in any child cancels the whole scope,
     * and every later launch on it is dropped.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    private val defaultUsers = listOf(
        User(
            id = "user_me",
            username = "admin.demo@mail.example",
            displayName = "Admin Demo",
            avatarUrl = "https://images.unsplash.com/photo-1534528741775-53994a69daeb?w=200",
            bio = "Admin Utama Ekosistem GARLERIA 🇮🇩",
            phoneNumber = "+62 800-0000-0001",
            isOnline = true,
            status = "Online",
            isVerified = true
        ),
        User(
            id = "user_garleria_ai",
            username = "garleria_ai",
            displayName = "GARLERIA Asisten AI 🤖",
            avatarUrl = "https://images.unsplash.com/photo-1618005182384-a83a8bd57fbe?w=200",
            bio = "Asisten Cerdas Rakyat Indonesia",
            phoneNumber = "+62 800-GARLERIA-AI",
            isOnline = true,
            status = "Online",
            isVerified = true
        ),
        User(
            id = "user_umkm_nusantara",
            username = "umkm_nusantara",
            displayName = "UMKM Nusantara Resmi 🇮🇩",
            avatarUrl = "https://images.unsplash.com/photo-1556742049-0a67c5574f73?w=200",
            bio = "Ekosistem UMKM Indonesia",
            phoneNumber = "+62 811-0011-2233",
            isOnline = true,
            status = "Online",
            isVerified = true
        )
    )
    
    /**
     * Starts empty. The defaultUsers list is not copied in here.
     */
    private val _availableUsers = MutableStateFlow<List<User>>(emptyList())
    val availableUsersFlow: StateFlow<List<User>> = _availableUsers.asStateFlow()

    /**
     * Depends on the order of defaultUsers, because index 0 must stay the "user_me" entry.
     */
    private val _currentUser = MutableStateFlow(defaultUsers[0])
    val currentUser: StateFlow<User> = _currentUser.asStateFlow()
    
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    val messagesByConversation: StateFlow<Map<String, List<Message>>> = _messagesByConversation.asStateFlow()

    private val _outboxQueue = MutableStateFlow<List<Message>>(emptyList())
    val outboxQueue: StateFlow<List<Message>> = _outboxQueue.asStateFlow()

    private val _isNetworkOnline = MutableStateFlow(true)
    val isNetworkOnline: StateFlow<Boolean> = _isNetworkOnline.asStateFlow()

    /**
     * Paging is 1-based, starting at page 1.
     */
    private val _momentsPage = MutableStateFlow(1)
    val momentsPage: StateFlow<Int> = _momentsPage.asStateFlow()

    private val _isMomentsLoadingMore = MutableStateFlow(false)
    val isMomentsLoadingMore: StateFlow<Boolean> = _isMomentsLoadingMore.asStateFlow()

    /**
     * A compile-time constant is inlined into every caller, so callers must be rebuilt after this
     * value changes.
     */
    const val MOMENTS_PAGE_SIZE = 4

    private val _statusStories = MutableStateFlow<List<StatusStory>>(emptyList())
    val statusStories: StateFlow<List<StatusStory>> = _statusStories.asStateFlow()

    private val _callRecords = MutableStateFlow<List<CallRecord>>(emptyList())
    val callRecords: StateFlow<List<CallRecord>> = _callRecords.asStateFlow()

    /**
     * The arguments are positional, so their order must match the WalletState constructor. The
     * opening balance is 1,750,000.0.
     */
    private val _walletState = MutableStateFlow(WalletState(1_750_000.0, "0812-3456-7890", true))
    val walletState: StateFlow<WalletState> = _walletState.asStateFlow()

    private val _walletTransactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    val walletTransactions: StateFlow<List<WalletTransaction>> = _walletTransactions.asStateFlow()

    private val _moments = MutableStateFlow<List<MomentPost>>(emptyList())
    val moments: StateFlow<List<MomentPost>> = _moments.asStateFlow()

    // ══════════════════════════════════════════════════════════════════════
    // 🌍 USER LIVE LOCATION
    // ══════════════════════════════════════════════════════════════════════
    private val _userLatitude = MutableStateFlow(-6.1834) // Jakarta Lat
    /**
     * A negative latitude is south of the equator.
     */
    val userLatitude: StateFlow<Double> = _userLatitude.asStateFlow()

    private val _userLongitude = MutableStateFlow(106.8251) // Jakarta Lng
    val userLongitude: StateFlow<Double> = _userLongitude.asStateFlow()

    private val _userLocationName = MutableStateFlow("Jl. Sabang, Jakarta Pusat")
    val userLocationName: StateFlow<String> = _userLocationName.asStateFlow()

    private val _extremeDataSaverConfig = MutableStateFlow(ExtremeDataSaverConfig())
    val extremeDataSaverConfig: StateFlow<ExtremeDataSaverConfig> = _extremeDataSaverConfig.asStateFlow()

    private val _smartLocalCacheStats = MutableStateFlow(SmartLocalCacheStats())
    val smartLocalCacheStats: StateFlow<SmartLocalCacheStats> = _smartLocalCacheStats.asStateFlow()

    private val _lastMomentUploadByUser = MutableStateFlow<Map<String, Long>>(emptyMap())
    val lastMomentUploadByUser: StateFlow<Map<String, Long>> = _lastMomentUploadByUser.asStateFlow()

    private val _miniPrograms = MutableStateFlow<List<MiniProgram>>(emptyList())
    val miniPrograms: StateFlow<List<MiniProgram>> = _miniPrograms.asStateFlow()

    private val _hubPartners = MutableStateFlow<List<HubPartner>>(emptyList())
    val hubPartners: StateFlow<List<HubPartner>> = _hubPartners.asStateFlow()

    private val _activeCall = MutableStateFlow<ActiveCall?>(null)
    val activeCall: StateFlow<ActiveCall?> = _activeCall.asStateFlow()

    private val _incomingCall = MutableStateFlow<IncomingCallData?>(null)
    val incomingCall: StateFlow<IncomingCallData?> = _incomingCall.asStateFlow()
    
    /**
     * The timestamp is taken once, when the object is first initialized. 300000 ms puts this
     * request 5 minutes before that moment, not before the time it is displayed.
     */
    private val _pendingContactRequests = MutableStateFlow<List<ContactRequest>>(
        listOf(
            ContactRequest(
                id = "req_contact_init",
                senderId = "usr_demo_contact",
                senderName = "Sinta",
                senderAvatarUrl = "https://images.unsplash.com/photo-1494790108377-be9c29b29330?w=200",
                status = ContactRequestStatus.PENDING,
                timestamp = System.currentTimeMillis() - 300000
            )
        )
    )
    /**
     * Unlike most lists here, this one starts non-empty, holding one PENDING request.
     */
    val pendingContactRequests: StateFlow<List<ContactRequest>> = _pendingContactRequests.asStateFlow()

    private val _themeMode = MutableStateFlow(AppThemeMode.SYSTEM)
    val themeMode: StateFlow<AppThemeMode> = _themeMode.asStateFlow()

    private val _batikWallpaperConfig = MutableStateFlow(id.garleria.android.ui.theme.BatikWallpaperConfig())
    val batikWallpaperConfig: StateFlow<id.garleria.android.ui.theme.BatikWallpaperConfig> = _batikWallpaperConfig.asStateFlow()

    private val _audioPlayerState = MutableStateFlow(AudioPlayerState())
    val audioPlayerState: StateFlow<AudioPlayerState> = _audioPlayerState.asStateFlow()

    /**
     * Stays null until something assigns it, so every use has to handle null.
     */
    private var appContext: Context? = null

    /**
     * Internal, so other classes in this module can swap or release the player directly.
     */
    internal var activeMediaPlayer: MediaPlayer? = null

    internal var webRTCAudioManager: WebRTCAudioManager? = null
    internal var webRTCManager: WebRTCManager? = null

    private var audioJob: Job? = null
    private var broadcastJob: Job? = null
    private var callTimerJob: Job? = null

    /**
     * These vals have no initializer here, so each must be assigned exactly once while the object
     * initializes. Object properties initialize in declaration order, so a reader placed above its
     * assignment would see null.
     */
    private val unauthenticatedUser: User
    private val initialBranches: List<ChatBranch>
    private val _branches: MutableStateFlow<List<ChatBranch>>
    val branches: StateFlow<List<ChatBranch>>

    private val _storagePolicy: MutableStateFlow<StoragePolicySettings>
    val storagePolicy: StateFlow<StoragePolicySettings>

    private val initialAutoReplies: List<AutoReplyRule>
    private val _autoReplyRules: MutableStateFlow<List<AutoReplyRule>>
    val autoReplyRules: StateFlow<List<AutoReplyRule>>

    private val _autoReplyEngineConfig: MutableStateFlow<AutoReplyEngineConfig>
    val autoReplyEngineConfig: StateFlow<AutoReplyEngineConfig>

    /**
     * A concurrent map, because work on the Default pool can touch it from several threads at
     * once.
     */
    private val conversationCooldownMap: java.util.concurrent.ConcurrentHashMap<String, Long>

    private val initialCampaigns: List<BroadcastCampaign>
    private val _broadcastCampaigns: MutableStateFlow<List<BroadcastCampaign>>
    val broadcastCampaigns: StateFlow<List<BroadcastCampaign>>

    private val initialTags: List<ContactTag>
    private val _contactTags: MutableStateFlow<List<ContactTag>>
    val contactTags: StateFlow<List<ContactTag>>

    private val initialWebhooks: List<WebhookConfig>
    private val _webhooks: MutableStateFlow<List<WebhookConfig>>
    val webhooks: StateFlow<List<WebhookConfig>>

    private val initialBroadcastHistory: List<BroadcastMessageSession>
    /**
     * Internal and mutable, so other classes in this module can write broadcast sessions without
     * going through this object.
     */
    internal val _broadcastSessions: MutableStateFlow<List<BroadcastMessageSession>>
    val broadcastSessions: StateFlow<List<BroadcastMessageSession>>

    /**
     * Null means no broadcast session is current.
     */
    internal val _currentBroadcastSession: MutableStateFlow<BroadcastMessageSession?>
    val currentBroadcastSession: StateFlow<BroadcastMessageSession?>
}
