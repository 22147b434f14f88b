package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Pesan keluar untuk typing indicator.
 */
@JsonClass(generateAdapter = true)
data class TypingOut(
    val type: String = "typing",
    @Json(name = "conversation_id") val conversationId: String,
)
