/*
 * Maps its properties to snake_case JSON keys; only imageUrl and bgGradient have defaults, null
 * and 0, so the other four keys are required.
 */
package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StatusRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "user_name") val userName: String,
    @Json(name = "user_avatar") val userAvatar: String,
    @Json(name = "caption") val caption: String,
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "bg_gradient") val bgGradient: Int = 0
)
