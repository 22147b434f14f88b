/*
 * Describes a moment post as JSON with snake_case keys. Every field is required except mediaUrl,
 * which defaults to null, and the coordinates are non-null doubles.
 */
package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MomentRequest(
    @Json(name = "author_id") val authorId: String,
    @Json(name = "author_name") val authorName: String,
    @Json(name = "author_avatar") val authorAvatar: String,
    @Json(name = "content") val content: String,
    @Json(name = "media_url") val mediaUrl: String? = null,
    @Json(name = "location") val location: String,
    @Json(name = "latitude") val latitude: Double,
    @Json(name = "longitude") val longitude: Double
)
