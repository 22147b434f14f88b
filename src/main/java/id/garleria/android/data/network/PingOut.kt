/*
 * Outgoing ping message whose type field defaults to "ping".
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PingOut(
    val type: String = "ping"
)
