/*
 * Holds the reply to an authentication request. Every field is an optional string, so a JSON key
 * that is absent or null leaves the matching property null.
 */
package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "token") val token: String? = null,
    @Json(name = "user_id") val userId: String? = null,
    @Json(name = "pin") val pin: String? = null,
    @Json(name = "garleria_code") val garleriaCode: String? = null,
    @Json(name = "email") val email: String? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "error") val error: String? = null
)
