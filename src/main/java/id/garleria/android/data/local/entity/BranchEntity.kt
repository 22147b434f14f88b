package id.garleria.android.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A task branch of a chat, stored in `branches`. [totalMessagesCount] follows the messages whose
 * branchId points here (BranchDao.refreshBranchMessageCount).
 */
@Entity(tableName = "branches")
data class BranchEntity(
    @PrimaryKey val id: String,
    val chatId: String,
    val title: String,
    val status: String,
    val progressPercent: Int,
    val createdBy: String,
    val createdAt: Long,
    val totalMessagesCount: Int
)
