/*
 * Holds one moment post as an immutable value: author, content, media, geotag, compression, trust
 * and repost details. It can also tell whether the post has expired. A post built with only its
 * id, author fields and content still gets a creation time, an expiry 86,400,000 ms (24 hours)
 * later, and preset coordinates and size figures.
 */
package id.garleria.android.data.model

/**
 * The default timestamp and expiresAt each read the clock on their own, so they may differ by a
 * few milliseconds, and copy() keeps the old expiresAt unless one is passed.
 */
data class MomentPost(
    val id: String,
    val authorId: String,
    val authorName: String,
    val authorAvatar: String,
    val content: String,
    val mediaUrl: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val likesCount: Int = 0,
    val isLikedByMe: Boolean = false,
    val comments: List<MomentComment> = emptyList(),
    val location: String? = null,
    // Geospatial coordinates and Real-Pic mode status
    val latitude: Double = -6.175392,
    val longitude: Double = 106.827153,
    val isRealPicCamera: Boolean = true,
    val expiresAt: Long = System.currentTimeMillis() + 24 * 60 * 60 * 1000,
    val compressedSizeKb: Int = 142,
    val originalSizeKb: Int = 3450,
    val compressionRatio: Int = 96,
    val isClientCompressed: Boolean = true,
    val authorIsVerifiedNik: Boolean = true,
    val trustScore: Int = 98,
    val reportCount: Int = 0,
    // Whether the post is downranked by Beam
    val isDownrankedByBeam: Boolean = false,
    // Repost / Reshare fields
    val isRepost: Boolean = false,
    val repostedBy: String? = null,
    val repostedByAvatar: String? = null,
    val repostComment: String? = null,
    val originalAuthorName: String? = null,
    val originalTimestamp: Long? = null,
    val originalLocation: String? = null,
    val originalLatitude: Double? = null,
    val originalLongitude: Double? = null,
    val originalPostId: String? = null
) {
    /**
     * This reads the clock on every access, so one instance turns from false to true once now
     * passes expiresAt; at exactly expiresAt it is still false, and equals and hashCode ignore it.
     */
    val isExpired: Boolean
        get() = System.currentTimeMillis() > expiresAt
}
