/*
 * Payload with a type defaulting to "join" and an id serialized as conversation_id.
 */
package id.garleria.android.data.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinConversation(
    val type: String = "join",
    @Json(name = "conversation_id") val conversationId: String
)
