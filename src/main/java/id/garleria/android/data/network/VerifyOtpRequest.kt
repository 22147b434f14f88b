/*
 * Request body pairing an email with an OTP code, sent under the JSON key otp_code.
 */
package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyOtpRequest(
    val email: String,
    @Json(name = "otp_code") val otpCode: String,
)
