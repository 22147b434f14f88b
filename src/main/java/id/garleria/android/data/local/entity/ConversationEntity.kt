package id.garleria.android.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A conversation row stored in `conversations`. */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val name: String,
    val avatarUrl: String,
    val lastMessage: String,
    val lastMessageTime: Long,
    val unreadCount: Int,
    val isGroup: Boolean,
    val isTeam: Boolean
)
