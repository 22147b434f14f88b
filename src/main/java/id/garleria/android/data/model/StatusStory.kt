package id.garleria.android.data.model

// Time-expiring status story
data class StatusStory(
    val id: String,
    val userId: String,
    val userName: String,
    val userAvatar: String,
    val textCaption: String,
    val imageUrl: String? = null,
    val backgroundGradient: Int = 0,
    val timestamp: Long,
    val expiresAt: Long = timestamp + (24 * 60 * 60 * 1000), // 24 hours expiration
    val isViewed: Boolean = false,
    val viewersCount: Int = 0,
    val viewerNames: List<String> = emptyList()
)
