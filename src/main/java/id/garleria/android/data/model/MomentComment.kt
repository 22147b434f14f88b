/*
 * Immutable comment record whose timestamp defaults to construction time in epoch milliseconds.
 */
package id.garleria.android.data.model

data class MomentComment(
    val id: String, val authorName: String, val authorAvatar: String,
    val content: String, val timestamp: Long = System.currentTimeMillis()
)
