/*
 * Groups branch entities into active and completed lists, both empty by default.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.local.entity.BranchEntity

data class CategorizedBranches(
    val active: List<BranchEntity> = emptyList(),
    val completed: List<BranchEntity> = emptyList()
)
