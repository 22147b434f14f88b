package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Envelope received from the server over the WebSocket.
 *
 * Every field is optional; which ones are present depends on [type].
 */
@JsonClass(generateAdapter = true)
data class IncomingEnvelope(
    val type: String? = null,
    val id: String? = null,
    @Json(name = "msg_id") val msgId: String? = null,
    @Json(name = "conversation_id") val conversationId: String? = null,
    val from: String? = null,
    val to: String? = null,
    val text: String? = null,
    val body: String? = null,
    val status: String? = null,
    val message: String? = null,
    @Json(name = "media_url") val mediaUrl: String? = null,
    @Json(name = "media_meta") val mediaMeta: String? = null,
    @Json(name = "server_ts") val ts: Long? = null,
    val data: Map<String, Any?>? = null
)
