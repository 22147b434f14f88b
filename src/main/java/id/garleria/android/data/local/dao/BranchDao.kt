/*
 * Declares the Room queries for task branches and the messages linked to them. The two reads
 * return Flows that query again whenever their one watched table changes. Linking messages does
 * not touch a branch's stored count, so refreshBranchMessageCount has to run after
 * linkMessagesToBranch.
 */
package id.garleria.android.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import id.garleria.android.data.local.entity.BranchEntity
import id.garleria.android.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

/** Task branches and their messages; [BranchDao_Impl] is its hand-kept Room implementation. */
@Dao
interface BranchDao {
    /**
     * REPLACE overwrites a branch with the same id, including its progress and count.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBranch(branch: BranchEntity)

    /**
     * The progress is stored as given, with no range check; an unknown id changes no row.
     */
    @Query("UPDATE branches SET progressPercent = :progress WHERE id = :branchId")
    suspend fun updateBranchProgress(branchId: String, progress: Int)

    /**
     * Newest branch first; the Flow watches only `branches`.
     */
    @Query("SELECT * FROM branches WHERE chatId = :chatId ORDER BY createdAt DESC")
    fun getBranchesByChatId(chatId: String): Flow<List<BranchEntity>>

    /**
     * Oldest message first; the Flow watches only `messages`, so branch changes do not re-emit.
     */
    @Query("SELECT * FROM messages WHERE branchId = :branchId ORDER BY timestamp ASC")
    fun getMessagesByBranchId(branchId: String): Flow<List<MessageEntity>>

    /** A null [branchId] detaches the messages from any branch. */
    @Query("UPDATE messages SET branchId = :branchId WHERE id IN (:messageIds)")
    suspend fun linkMessagesToBranch(messageIds: List<String>, branchId: String?)

    /**
     * Recounts from `messages`: a branch with no linked messages gets 0.
     */
    @Query("UPDATE branches SET totalMessagesCount = (SELECT COUNT(*) FROM messages WHERE branchId = :branchId) WHERE id = :branchId")
    suspend fun refreshBranchMessageCount(branchId: String)
}
