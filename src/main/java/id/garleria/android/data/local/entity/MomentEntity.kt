/*
 * Holds one moment post as an immutable record of author, content and media, time and place,
 * repost links, compression figures, and trust and moderation fields.
 */
package id.garleria.android.data.local.entity

/**
 * The expiresAt default is computed from the timestamp argument, including one passed by the
 * caller, plus 86,400,000 ms (24 hours): a moment stamped 1,000 expires at 86,401,000 unless
 * expiresAt is given.
 */
data class MomentEntity(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorAvatar: String? = null,
    val content: String,
    val mediaUrl: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val expiresAt: Long = timestamp + 24 * 60 * 60 * 1000L,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val location: String? = null,
    val isRealPicCamera: Boolean = true,
    val likesCount: Int = 0,
    val isLikedByMe: Boolean = false,
    val isRepost: Boolean = false,
    val originalPostId: String? = null,
    val repostedBy: String? = null,
    val repostComment: String? = null,
    val originalAuthorName: String? = null,
    val originalLatitude: Double? = null,
    val originalLongitude: Double? = null,
    val compressedSizeKb: Int = 0,
    val compressionRatio: Int = 0,
    val isClientCompressed: Boolean = false,
    val authorIsVerifiedNik: Boolean = false,
    val trustScore: Int = 95,
    val reportCount: Int = 0,
    val isDownrankedByBeam: Boolean = false
)
