/*
 * Models one chat message and computes display values from its stored fields on each read, using
 * the current clock and default locale. The ephemeral and seen flags follow from the expiry time,
 * status and read list. Media details come from stored metadata when present; otherwise they are
 * inferred from the type, media URL, content and the bullet-separated media meta text. Time
 * strings go through one shared formatter in the companion.
 */
package id.garleria.android.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Message(
    val id: String,
    val conversationId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderAvatarUrl: String? = null,
    val content: String = "",
    val type: MessageType = MessageType.TEXT,
    val mediaUrl: String? = null,
    val mediaMeta: String? = null,
    val mediaMetadata: MediaMetadata? = null,
    val replyToId: String? = null,
    val replyToContent: String? = null,
    val replyToSender: String? = null,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val deletedForEveryone: Boolean = false,
    val isStarred: Boolean = false,
    val isPinned: Boolean = false,
    val isEphemeral: Boolean = false,
    val ephemeralDurationSeconds: Long = 0L,
    val expiresAt: Long? = null,
    val status: MessageStatus = MessageStatus.SENT,
    val reactions: List<Reaction> = emptyList(),
    val readBy: List<String> = emptyList(),
    val readAt: Map<String, Long> = emptyMap(),
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Clamps to zero once expiry passes, and integer division truncates, so 2500 ms left gives 2;
     * no expiry gives 0.
     */
    val remainingSeconds: Long
        get() = expiresAt?.let { (it - System.currentTimeMillis()).coerceAtLeast(0L) / 1000 } ?: 0L
    /**
     * Both conditions are needed: a non-ephemeral message never expires, and reaching exactly
     * expiresAt already counts.
     */
    val isEphemeralExpired: Boolean
        get() = isEphemeral && expiresAt != null && System.currentTimeMillis() >= expiresAt
    /**
     * The sender's own id in readBy does not count; only another reader or a READ status does.
     */
    val isSeen: Boolean
        get() = status == MessageStatus.READ || readBy.any { it != senderId }
    val formattedTime: String
        get() = formatTimestamp(timestamp)
    fun getFormattedTime(pattern: String = "HH:mm") = formatTimestamp(timestamp, pattern)

    /**
     * Alias getters that return the same stored fields.
     */
    val text: String get() = content
    val sender: String get() = senderName
    val avatarUrl: String? get() = senderAvatarUrl
    val senderAvatar: String? get() = senderAvatarUrl

    fun getEffectiveMediaMetadata(): MediaMetadata {
        // Stored metadata wins; everything below is inference.
        if (mediaMetadata != null) return mediaMetadata
        
        val effectiveMimeType = when (type) {
            MessageType.IMAGE -> "image/jpeg"
            MessageType.VIDEO -> "video/mp4"
            // Suffix match ignores case and checks either the URL or the content.
            MessageType.FILE -> if (mediaUrl?.endsWith(".pdf", true) == true || content.endsWith(".pdf", true)) "application/pdf" else "application/octet-stream"
            MessageType.VOICE -> "audio/m4a"
            else -> null
        }
        
        val inferredFileName = when {
            // Only URLs not starting with "http" yield a file name; remote ones fall to content
            // with a dot, then a type default.
            mediaUrl != null && !mediaUrl.startsWith("http") -> mediaUrl.substringAfterLast('/')
            content.isNotEmpty() && content.contains('.') -> content
            else -> when (type) {
                MessageType.IMAGE -> "photo.jpg"
                MessageType.VIDEO -> "video.mp4"
                MessageType.FILE -> "document.pdf"
                else -> null
            }
        }
        
        // For "0:42 • 1.2 MB", size is "1.2 MB" and duration "0:42"; without a bullet both take
        // the whole trimmed text.
        val inferredFileSize = mediaMeta?.substringAfterLast("•")?.trim() ?: mediaMeta
        val inferredDuration = if (type == MessageType.VIDEO || type == MessageType.VOICE) mediaMeta?.substringBefore("•")?.trim() else null
        val inferredPageCount = if (effectiveMimeType == "application/pdf") 12 else null
        val inferredThumbnail = if (type == MessageType.VIDEO) mediaUrl else null
        
        return MediaMetadata(
            fileName = inferredFileName,
            mimeType = effectiveMimeType,
            fileSizeFormatted = inferredFileSize,
            thumbnailUrl = inferredThumbnail,
            durationFormatted = inferredDuration,
            pageCount = inferredPageCount
        )
    }

    companion object {
        /**
         * Builds a new formatter per call; any exception, such as a bad pattern, returns an empty
         * string.
         */
        fun formatTimestamp(timestamp: Long, pattern: String = "HH:mm"): String = try {
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
        } catch (_: Exception) { "" }
    }
}
