package id.garleria.android.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A chat message stored in `messages`; a null [branchId] means it belongs to no branch. */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderId: String,
    val senderName: String,
    val content: String,
    val timestamp: Long,
    val branchId: String?,
    val isMilestone: Boolean,
    val isMilestoneDone: Boolean
)
