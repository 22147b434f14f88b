/*
 * Moshi data class; only password and displayName lack defaults, so decoded JSON must supply them.
 */
package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterRequest(
    val email: String? = null,
    val username: String? = null,
    val password: String,
    @Json(name = "display_name") val displayName: String,
    @Json(name = "device_uuid") val deviceUuid: String? = null
)
