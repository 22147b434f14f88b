package id.garleria.android.ui.components

/**
 * Lightweight data class representing a media item for gallery display
 */
data class MediaItem(
    val id: String,
    val url: String,
    val senderName: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val caption: String? = null,
    val meta: String? = null,
    val isVideo: Boolean = false,
    val durationFormatted: String? = null
)
