/*
 * Describes one conversation as an immutable value: its kind, display name and avatar, a preview
 * of the last message, per-chat flags, member and admin id lists, typing state and optional team
 * or shared-inbox details.
 */
package id.garleria.android.data.model

/**
 * Equality compares every field, typing state included. lastMessageTime defaults to the clock when
 * the object is built, so two instances built with defaults can differ.
 */
data class Conversation(
    val id: String,
    val type: ConversationType = ConversationType.PRIVATE,
    val name: String,
    val avatarUrl: String,
    val lastMessage: String = "",
    val lastMessageTime: Long = System.currentTimeMillis(),
    val lastMessageType: MessageType = MessageType.TEXT,
    val lastMessageStatus: MessageStatus = MessageStatus.READ,
    val lastMessageSenderId: String = "",
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val isArchived: Boolean = false,
    val isLocked: Boolean = false,
    val customWallpaperUri: String? = null,
    val pinnedMessageId: String? = null,
    val memberIds: List<String> = emptyList(),
    val adminIds: List<String> = emptyList(),
    val isTyping: Boolean = false,
    val typingUserName: String? = null,
    val typingAction: String = "typing",
    val teamMetadata: TeamMetadata? = null,
    val isSharedInbox: Boolean = false,
    val sharedInboxAssignedAdmin: String? = null,
    val contactTags: List<String> = emptyList(),
    val ephemeralDurationSeconds: Long = 0L
)
