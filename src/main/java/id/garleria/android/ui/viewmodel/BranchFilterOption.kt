/*
 * Chooses which branch list the screen state's displayedBranches returns.
 */
package id.garleria.android.ui.viewmodel

enum class BranchFilterOption {
    ALL,
    ACTIVE,
    COMPLETED
}
