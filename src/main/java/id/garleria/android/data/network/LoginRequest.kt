/*
 * Carries login credentials as JSON: password is required, and the three identifier fields default
 * to null.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(
    val username: String? = null,
    val email: String? = null,
    val identifier: String? = null,
    val password: String
)
