package id.garleria.android.data.repository

import android.content.Context
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ExtremeDataSaverConfig
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.MomentComment
import id.garleria.android.data.model.MomentPost
import id.garleria.android.data.model.SmartLocalCacheStats
import id.garleria.android.data.network.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatRepository {

    /**
     * This state lives in the companion, so every ChatRepository instance reads and writes the
     * same flows.
     */
    companion object {
        private var appContext: Context? = null

        private val scope = CoroutineScope(Dispatchers.Default + Job())

        private val _currentUser = MutableStateFlow(defaultUsers[0])

        private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())

        private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
        
        private val _moments = MutableStateFlow<List<MomentPost>>(emptyList())

        private val _userLatitude = MutableStateFlow(-6.1834)
        private val _userLongitude = MutableStateFlow(106.8251)
        private val _userLocationName = MutableStateFlow("Jl. Sabang, Jakarta Pusat")

        private val _extremeDataSaverConfig = MutableStateFlow(ExtremeDataSaverConfig())
        private val _smartLocalCacheStats = MutableStateFlow(SmartLocalCacheStats())

        private val _lastMomentUploadByUser = MutableStateFlow<Map<String, Long>>(emptyMap())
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
        val me = _currentUser.value

        // The cooldown is checked before any state changes, so a rejected upload leaves the moment
        // list and the upload timer untouched.
        val (canUpload, remainingCooldownMillis) = checkMomentUploadCooldown(me.id)
        if (!canUpload) {
            // Whole minutes are rounded down but never shown as less than 1. For example, 150000
            // ms shows as 2 minutes and 30000 ms shows as 1.
            val remainingMins = (remainingCooldownMillis / 60000).coerceAtLeast(1)
            return Result.failure(IllegalStateException("Batas Unggah: Anda hanya dapat memposting Momen 1 kali per jam. Tunggu $remainingMins menit lagi."))
        }

        val targetLat = latitude ?: _userLatitude.value
        val targetLng = longitude ?: _userLongitude.value
        val targetLoc = location ?: _userLocationName.value

        val now = System.currentTimeMillis()

        val newMoment = MomentPost(
            id = "moment_${java.util.UUID.randomUUID().toString().take(6)}",
            authorId = me.id,
            authorName = me.displayName,
            authorAvatarUrl = me.avatarUrl,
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
            isGpsStampEnabled = true,
            isIdentityVerified = me.isIdentityVerified,
            trustScore = if (me.isIdentityVerified) 98 else 75,
            reportCount = 0,
            isDownranked = false
        )
        // New posts are prepended, so the list stays newest first.
        _moments.update { current -> listOf(newMoment) + current }

        // Update timer in memory
        _lastMomentUploadByUser.update { it + (me.id to now) }
        // The timestamp is persisted only when appContext is set. Otherwise the cooldown lives
        // only in memory.
        appContext?.let {
            TokenStore(it).saveLastMomentTimestamp(now)
        }

        // The remote upload runs after the local insert and is not awaited. The returned success
        // reflects only the in-memory post.
        scope.launch {
            addMomentUpload(me, content, mediaUrl, targetLoc, targetLat, targetLng)
        }

        return Result.success(newMoment)
    }

    /**
     * Repost moment real Garleria dengan pencatatan metadata asli dan retensi 24 jam.
     */
    fun repostMoment(originalPost: MomentPost, repostComment: String? = null): MomentPost {
        val me = _currentUser.value
        val now = System.currentTimeMillis()
        // For a repost of a repost, the original* fields are copied from the earlier repost's
        // original* fields. A chain of reposts therefore always points at the first post and its
        // author.
        val newRepost = MomentPost(
            id = "repost_${java.util.UUID.randomUUID().toString().take(6)}",
            authorId = me.id,
            authorName = me.displayName,
            authorAvatarUrl = me.avatarUrl,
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
            repostedByUserDisplayName = me.displayName,
            repostedByUserAvatarUrl = me.avatarUrl,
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
        // The token is read on the calling thread before switching to IO. It is null when no
        // context is set.
        val token = appContext?.let { TokenStore(it).getToken() }
        scope.launch(Dispatchers.IO) {
            syncMomentsRemote(lat, lon, token)
        }
    }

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

    fun addCommentToMoment(momentId: String, text: String) {
        val clean = text.trim()
        // Whitespace-only input adds no comment.
        if (clean.isEmpty()) return
        val me = _currentUser.value
        val newId = "c_${java.util.UUID.randomUUID().toString().take(6)}"
        val newComment = MomentComment(
            id = newId,
            authorName = me.displayName,
            authorAvatarUrl = me.avatarUrl,
            content = clean,
            timestamp = System.currentTimeMillis()
        )
        _moments.update { current ->
            current.map { post ->
                if (post.id == momentId) post.copy(comments = post.comments + newComment) else post
            }
        }
    }

    fun reportMomentAntiHoax(momentId: String, reason: String = "Informasi tidak akurat / Berita bohong"): Boolean {
        var isNowDownranked = false
        // The flag is set inside the update lambda. It ends up true once this post's report count
        // reaches 2 or more. Trust drops 22 per report and never goes below 10, so 98 becomes 76,
        // then 54.
        _moments.update { current ->
            current.map { post ->
                if (post.id == momentId) {
                    val nextReportCount = post.reportCount + 1
                    val nextTrustScore = (post.trustScore - 22).coerceAtLeast(10)
                    val nextDownranked = nextReportCount >= 2
                    if (nextDownranked) isNowDownranked = true
                    post.copy(
                        reportCount = nextReportCount,
                        isDownranked = nextDownranked,
                        trustScore = nextTrustScore
                    )
                } else post
            }
        }
        return isNowDownranked
    }

    /* --- Extreme Data Saver & Smart Local Cache Engine --- */

    fun toggleExtremeDataSaver(enabled: Boolean? = null) {
        _extremeDataSaverConfig.update { config ->
            val active = enabled ?: !config.isExtremeDataSaverEnabled
            config.copy(
                isExtremeDataSaverEnabled = active,
                isAutoSyncPaused = active,
                isMediaCompressed = active,
                savedDataKb = if (active) config.savedDataKb + 380L else config.savedDataKb
            )
        }
    }

    fun setExtremeDataSaverConfig(config: ExtremeDataSaverConfig) {
        // This replaces the whole config without the derived-field changes that
        // toggleExtremeDataSaver applies.
        _extremeDataSaverConfig.value = config
    }

    fun syncSmartLocalCache(): SmartLocalCacheStats {
        val now = System.currentTimeMillis()
        val totalMsgs = _messagesByConversation.value.values.sumOf { it.size }
        val totalMoms = _moments.value.size
        
        // The counts are floored at 1240 and 12. Each call adds 14 offline hits and 1.25 MB saved.
        val generated = _smartLocalCacheStats.value.copy(
            isEnabled = true,
            cachedMessageCount = totalMsgs.coerceAtLeast(1240),
            cachedMomentCount = totalMoms.coerceAtLeast(12),
            offlineQueryHits = _smartLocalCacheStats.value.offlineQueryHits + 14,
            lastSyncedAt = now,
            bandwidthSavedMb = 1.25 + _smartLocalCacheStats.value.bandwidthSavedMb
        )
        _smartLocalCacheStats.value = generated
        return generated
    }

    fun clearChat(conversationId: String) {
        // The key is kept with an empty list, whereas deleteConversation removes both the key and
        // the conversation entry.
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

    fun deleteConversation(conversationId: String) {
        _conversations.update { current -> current.filter { it.id != conversationId } }
        _messagesByConversation.update { current -> current - conversationId }
    }

}
