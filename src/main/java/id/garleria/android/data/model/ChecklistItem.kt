/*
 * One checklist step, open by default, with completer and time unset.
 */
package id.garleria.android.data.model

data class ChecklistItem(
    val id: String,
    val title: String,
    val isCompleted: Boolean = false,
    val completedBy: String? = null,
    val completedAt: Long? = null
)
