package id.garleria.android.data.repository

import android.content.Context
import id.garleria.android.data.model.AppThemeMode
import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.model.ContactRequest
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ExtremeDataSaverConfig
import id.garleria.android.data.model.HubPartner
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MiniProgram
import id.garleria.android.data.model.MomentPost
import id.garleria.android.data.model.SmartLocalCacheStats
import id.garleria.android.data.model.StatusStory
import id.garleria.android.data.model.User
import id.garleria.android.data.model.WalletState
import id.garleria.android.data.model.WalletTransaction
import id.garleria.android.data.webrtc.WebRTCManager
import id.garleria.android.ui.theme.BatikWallpaperConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object ChatRepository {

    /**
     * Public read-only views over the private mutable flows. Only this object writes them.
     */
    val currentUser: StateFlow<User> = _currentUser.asStateFlow()

    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    val messagesByConversation: StateFlow<Map<String, List<Message>>> = _messagesByConversation.asStateFlow()

    val outboxQueue: StateFlow<List<Message>> = _outboxQueue.asStateFlow()

    val isNetworkOnline: StateFlow<Boolean> = _isNetworkOnline.asStateFlow()

    val momentsPage: StateFlow<Int> = _momentsPage.asStateFlow()

    val isMomentsLoadingMore: StateFlow<Boolean> = _isMomentsLoadingMore.asStateFlow()

    val statusStories: StateFlow<List<StatusStory>> = _statusStories.asStateFlow()

    val callRecords: StateFlow<List<CallRecord>> = _callRecords.asStateFlow()

    val walletState: StateFlow<WalletState> = _walletState.asStateFlow()

    val walletTransactions: StateFlow<List<WalletTransaction>> = _walletTransactions.asStateFlow()

    val moments: StateFlow<List<MomentPost>> = _moments.asStateFlow()

    val userLatitude: StateFlow<Double> = _userLatitude.asStateFlow()

    val userLongitude: StateFlow<Double> = _userLongitude.asStateFlow()

    val userLocationName: StateFlow<String> = _userLocationName.asStateFlow()

    val extremeDataSaverConfig: StateFlow<ExtremeDataSaverConfig> = _extremeDataSaverConfig.asStateFlow()

    val smartLocalCacheStats: StateFlow<SmartLocalCacheStats> = _smartLocalCacheStats.asStateFlow()

    val lastMomentUploadByUser: StateFlow<Map<String, Long>> = _lastMomentUploadByUser.asStateFlow()

    val miniPrograms: StateFlow<List<MiniProgram>> = _miniPrograms.asStateFlow()

    val hubPartners: StateFlow<List<HubPartner>> = _hubPartners.asStateFlow()

    val activeCall: StateFlow<ActiveCall> = _activeCall.asStateFlow()

    val incomingCall: StateFlow<IncomingCallData> = _incomingCall.asStateFlow()

    // Pending contact requests
    val pendingContactRequests: StateFlow<List<ContactRequest>> = _pendingContactRequests.asStateFlow()

    // Active WebRTC Manager Instance
    internal var webRTCManager: WebRTCManager? = null

    /**
     * Null when no WebRTC manager is currently set.
     */
    fun getActiveWebRTCManager(): WebRTCManager? = webRTCManager

    private var appContext: Context? = null

    private val _themeMode = MutableStateFlow(AppThemeMode.SYSTEM)
    val themeMode: StateFlow<AppThemeMode> = _themeMode.asStateFlow()

    private val _batikWallpaperConfig = MutableStateFlow(BatikWallpaperConfig())
    val batikWallpaperConfig: StateFlow<BatikWallpaperConfig> = _batikWallpaperConfig.asStateFlow()

    /**
     * Helper untuk memperbarui status mode gelap (Dark Mode) aplikasi
     */
    fun setThemeMode(mode: AppThemeMode, context: Context? = appContext) {
        // The in-memory value is updated first, so the theme changes even when no Context is
        // available to persist it.
        _themeMode.value = mode
        try {
            // With neither an explicit nor a stored Context, the mode is not persisted.
            val ctx = context ?: appContext ?: return
            val prefs = ctx.getSharedPreferences("garleria_prefs", Context.MODE_PRIVATE)
            // apply() writes asynchronously. The stored enum name is what is read back as the
            // mode.
            prefs.edit().putString("app_theme_mode", mode.name).apply()
        } catch (e: Exception) {
            // Preference write failures are ignored
        }
    }

    /**
     * Helper untuk memperbarui konfigurasi motif wallpaper batik
     */
    fun setBatikWallpaperConfig(config: BatikWallpaperConfig, context: Context? = appContext) {
        _batikWallpaperConfig.value = config
        try {
            val ctx = context ?: appContext ?: return
            val prefs = ctx.getSharedPreferences("garleria_prefs", Context.MODE_PRIVATE)
            // Palette and opacity are stored by enum name under separate keys, next to the enabled
            // flag.
            prefs.edit()
                .putString("batik_palette", config.palette.name)
                .putString("batik_opacity", config.opacity.name)
                .putBoolean("batik_enabled", config.isEnabled)
                .apply()
        } catch (e: Exception) {
            // Preference write failures are ignored
        }
    }

    // Audio player state
    val audioPlayerState: StateFlow<AudioPlayerState> = _audioPlayerState.asStateFlow()

    /**
     * Helper untuk memperoleh URL avatar dinamis dari pengguna berdasarkan ID atau nama tampilan
     */
    fun getUserAvatar(userId: String, fallbackName: String?): String? {
        // Looks in available users first, then in defaultUsers. A match is either the same id or a
        // case-insensitive display name. Returns null when neither list matches.
        val foundUser = getAvailableUsers().find { 
            it.id == userId || (fallbackName != null && it.displayName.equals(fallbackName, ignoreCase = true))
        }
        return foundUser?.avatarUrl ?: defaultUsers.find { 
            it.id == userId || (fallbackName != null && it.displayName.equals(fallbackName, ignoreCase = true))
        }?.avatarUrl
    }

    /**
     * Runs for the life of the scope, waking every 60 seconds to drop expired conversations and
     * messages. A TTL of 0 means the item never expires.
     */
    private fun startMnesiaTtlGarbageCollector() {
        scope.launch {
            while (true) {
                kotlinx.coroutines.delay(60_000) // Check TTL expiration every 60 seconds
                try {
                    val currentMillis = System.currentTimeMillis()
                    var changed = false
                    val conversationsFilter: (Conversation) -> Boolean = { conversation ->
                        val ttl = conversation.messagesTtlSeconds ?: databaseModule.GLOBAL_MESSAGE_TTL_SECONDS
                        if (ttl == 0) true // Persistent
                        else {
                            // An unparseable timestamp counts as 0, so that conversation expires
                            // as soon as its TTL has passed since the epoch. Multiplying by 1000L
                            // does the math in Long, so large TTLs cannot overflow Int. For
                            // example, a TTL of 86400 gives expiresAt = timestamp + 86_400_000 ms.
                            val expiresAt = (conversation.lastMessageTimestamp.toLongOrNull() ?: 0L) + (ttl * 1000L)
                            currentMillis < expiresAt
                        }
                    }

                    val effectiveConversations = _conversations.value.filter(conversationsFilter)

                    // Expire local messages based on conversation TTL or per-message overriding TTL
                    val updatedMessages = _messagesByConversation.value.mapValues { (convId, messageList) ->
                        val conv = effectiveConversations.find { it.id == convId }
                        // A conversation that just expired is not found here, so its messages fall
                        // back to the global TTL. They are removed below anyway.
                        val defaultConvTtl = conv?.messagesTtlSeconds ?: databaseModule.GLOBAL_MESSAGE_TTL_SECONDS
                        
                        val filteredList = messageList.filter { message ->
                            val ttl = message.ttlSeconds ?: defaultConvTtl
                            if (ttl == 0) true // Keep alive forever
                            else {
                                val msgExpiresAt = message.createdAtMs + (ttl * 1000L)
                                currentMillis < msgExpiresAt
                            }
                        }
                        if (filteredList.size != messageList.size) changed = true
                        filteredList
                    }.toMutableMap()

                    // Any conversations not in the effective conversations set are removed
                    val allRenderedConvIds = effectiveConversations.map { it.id }.toSet()
                    // Removes message lists whose conversation expired or is no longer listed.
                    // This keeps the message map keyed only by live conversations.
                    val removedMessages = updatedMessages.keys.filter { it !in allRenderedConvIds }
                    removedMessages.forEach { convIdToRemove ->
                        updatedMessages.remove(convIdToRemove)
                        changed = true
                    }

                    // Publishes only when something was dropped, so collectors are not woken every
                    // minute for nothing.
                    if (changed || effectiveConversations.size != _conversations.value.size) {
                        // The two flows are set one after the other, so a collector can briefly
                        // see the new conversation list alongside the old messages.
                        _conversations.value = effectiveConversations
                        _messagesByConversation.value = updatedMessages
                    }
                } catch (e: Exception) {
                    // Errors are ignored so the collector keeps running
                }
            }
        }
    }

    internal val scope = CoroutineScope(Dispatchers.Default + Job())

}
