package id.garleria.android.data.model

enum class BranchStatus {
    TODO,
    IN_PROGRESS,
    DONE
}
