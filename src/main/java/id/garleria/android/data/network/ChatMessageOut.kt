/*
 * Outgoing chat message. action and type default to "send_chat" and "text", and conversationId and
 * text are sent under the keys "to" and "body".
 */
package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatMessageOut(
    val action: String = "send_chat",
    val type: String = "text",
    val id: String,
    @Json(name = "to") val conversationId: String,
    @Json(name = "body") val text: String,
    @Json(name = "media_url") val mediaUrl: String? = null,
    @Json(name = "media_meta") val mediaMeta: String? = null
)
