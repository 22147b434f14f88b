/*
 * Wraps a branch DAO, passing branch and message queries through as flows and adjusting writes:
 * progress is clamped to 0–100, and each message link change is followed by a recount of the named
 * branch. Branch lists are split into active and completed in memory, so each categorized flow
 * re-partitions on every DAO emission.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.local.dao.BranchDao
import id.garleria.android.data.local.entity.BranchEntity
import id.garleria.android.data.local.entity.BranchStatus
import id.garleria.android.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class BranchRepository(private val branchDao: BranchDao) {
    suspend fun insertBranch(branch: BranchEntity) {
        branchDao.insertBranch(branch)
    }

    suspend fun updateBranchProgress(
        branchId: String,
        progress: Int
    ) {
        // For example, 130 is stored as 100 and -5 as 0.
        val clampedProgress = progress.coerceIn(0, 100)
        branchDao.updateBranchProgress(branchId, clampedProgress)
    }

    fun getBranchesByChatId(chatId: String): Flow<List<BranchEntity>> = branchDao.getBranchesByChatId(chatId)

    fun getMessagesByBranchId(branchId: String): Flow<List<MessageEntity>> = branchDao.getMessagesByBranchId(branchId)

    suspend fun linkMessagesToBranch(
        messageIds: List<String>,
        branchId: String
    ) {
        // An empty list skips both DAO calls, so no recount runs.
        if (messageIds.isEmpty()) return
        branchDao.linkMessagesToBranch(messageIds, branchId)
        // The recount runs after linking so the stored count includes the newly linked messages.
        branchDao.refreshBranchMessageCount(branchId)
    }

    suspend fun unlinkMessagesFromBranch(
        messageIds: List<String>,
        branchId: String
    ) {
        if (messageIds.isEmpty()) return
        // A null branch id detaches the messages from any branch
        branchDao.linkMessagesToBranch(messageIds, null)
        // Only branchId is recounted, after its messages are detached.
        branchDao.refreshBranchMessageCount(branchId)
    }

    fun categorizeBranches(branches: List<BranchEntity>): CategorizedBranches {
        // partition puts matching items first, so completed comes first in the destructuring.
        val (completed, active) =
            branches.partition { branch ->
                isCompleted(branch)
            }
        return CategorizedBranches(active = active, completed = completed)
    }

    fun getCategorizedBranches(chatId: String): Flow<CategorizedBranches> =
        branchDao.getBranchesByChatId(chatId).map { categorizeBranches(it) }

    fun getActiveBranches(chatId: String): Flow<List<BranchEntity>> = getCategorizedBranches(chatId).map { it.active }

    fun getCompletedBranches(chatId: String): Flow<List<BranchEntity>> = getCategorizedBranches(chatId).map { it.completed }

    /**
     * For example, status "active" with progress 100 still counts as completed.
     */
    private fun isCompleted(branch: BranchEntity): Boolean =
        branch.status.equals("DONE", ignoreCase = true) ||
            branch.status.equals(BranchStatus.DONE.label, ignoreCase = true) ||
            branch.progressPercent >= 100
}
