/*
 * Immutable snapshot of the branch list screen that keeps active and completed branches apart and
 * derives the visible list from the selected filter.
 */
package id.garleria.android.ui.viewmodel

import id.garleria.android.data.local.entity.BranchEntity

data class BranchListUiState(
    val isLoading: Boolean = false,
    val activeBranches: List<BranchEntity> = emptyList(),
    val completedBranches: List<BranchEntity> = emptyList(),
    val selectedFilter: BranchFilterOption = BranchFilterOption.ALL,
    val currentChatId: String? = null,
    val errorMessage: String? = null
) {
    val displayedBranches: List<BranchEntity>
        get() = when (selectedFilter) {
            // ALL puts active branches first, then completed; 2 active and 3 completed give 5 in
            // that order.
            BranchFilterOption.ALL -> activeBranches + completedBranches
            BranchFilterOption.ACTIVE -> activeBranches
            BranchFilterOption.COMPLETED -> completedBranches
        }
}
