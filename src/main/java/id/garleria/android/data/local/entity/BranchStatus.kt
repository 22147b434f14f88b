package id.garleria.android.data.local.entity

/**
 * The stored branch status with its on-screen label. BranchRepository counts a branch whose status
 * reads as either the name or the label of [DONE] as completed.
 */
enum class BranchStatus(val label: String) {
    DONE("Selesai")
}
