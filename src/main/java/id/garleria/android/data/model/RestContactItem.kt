package id.garleria.android.data.model

import com.squareup.moshi.Json

// Kontak: {user_id, username, display_name, avatar, request_id, since}

data class RestContactItem(
    @Json(name = "user_id")      val userId: String,
    @Json(name = "username")     val username: String,
    @Json(name = "display_name") val displayName: String,
    @Json(name = "avatar")       val avatar: String = "",
    @Json(name = "request_id")   val requestId: String = "",
    @Json(name = "since")        val since: Long = 0L
)
