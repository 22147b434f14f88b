/*
 * Four states of branch creation: idle, loading, success with the new branch id, or error.
 */
package id.garleria.android.ui.viewmodel

sealed interface BranchCreationState {
    data object Idle : BranchCreationState
    data object Loading : BranchCreationState
    data class Success(val createdBranchId: String) : BranchCreationState
    data class Error(val errorMessage: String) : BranchCreationState
}
