/*
 * Models a task branch of a conversation, with five default checklist stages. Progress is derived
 * from completed checklist items. Status follows progress, falling back to customStatus only while
 * progress is zero.
 */
package id.garleria.android.data.model

data class ChatBranch(
    val id: String,
    val conversationId: String,
    val sourceMessageId: String? = null,
    val title: String,
    val description: String = "",
    val createdBy: String,
    val creatorName: String,
    val createdAt: Long = System.currentTimeMillis(),
    val assignedMembers: List<String> = emptyList(),
    val checklist: List<ChecklistItem> = listOf(
        ChecklistItem(id = "cl_1", title = "Planning"),
        ChecklistItem(id = "cl_2", title = "Action"),
        ChecklistItem(id = "cl_3", title = "Doing"),
        ChecklistItem(id = "cl_4", title = "Implementation"),
        ChecklistItem(id = "cl_5", title = "Correction")
    ),
    val customStatus: BranchStatus = BranchStatus.TODO
) {
    // Progress calculation: (Completed Tasks / Total Tasks) * 100
    val progressPercentage: Int
        get() {
            // With no items, progress depends on customStatus alone: DONE gives 100, anything else
            // 0.
            if (checklist.isEmpty()) return if (customStatus == BranchStatus.DONE) 100 else 0
            val completedCount = checklist.count { it.isCompleted }
            // Truncates toward zero, so 2 of 3 done gives 66.67, reported as 66.
            return ((completedCount.toFloat() / checklist.size.toFloat()) * 100f).toInt()
        }

    val status: BranchStatus 
        get() = when {
            progressPercentage == 100 -> BranchStatus.DONE
            progressPercentage > 0 -> BranchStatus.IN_PROGRESS
            else -> customStatus
        }

    fun getStatusDisplay(): String {
        return when (status) {
            BranchStatus.TODO -> "Kerjakan (To Do)"
            BranchStatus.IN_PROGRESS -> "Proses $progressPercentage%"
            BranchStatus.DONE -> "Selesai (Done)"
        }
    }
}
