/*
 * Maps a JSON object with snake_case keys onto Kotlin properties through Moshi @Json names.
 */
package id.garleria.android.data.model

import com.squareup.moshi.Json

/**
 * Only fromAvatar and createdAt have defaults; the other four parameters are required.
 */
data class RestPendingItem(
    @Json(name = "request_id")        val requestId: String,
    @Json(name = "from_user_id")      val fromUserId: String,
    @Json(name = "from_username")     val fromUsername: String,
    @Json(name = "from_display_name") val fromDisplayName: String,
    @Json(name = "from_avatar")       val fromAvatar: String = "",
    @Json(name = "created_at")        val createdAt: Long = 0L
)
