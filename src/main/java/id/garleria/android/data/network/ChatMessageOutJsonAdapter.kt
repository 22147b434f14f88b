/*
 * Reads and writes ChatMessageOut as JSON. Five fields are required strings and the two media
 * fields are optional. fromJson starts action and type at their defaults, so a message without
 * those keys still builds. A missing id, to or body key throws once the object has been read. An
 * explicit null for any required key throws as soon as it is read.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ChatMessageOutJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ChatMessageOut>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
      "action",
      "type",
      "id",
      "to",
      "body",
      "media_url",
      "media_meta")

  /**
   * This adapter serves the five required fields, and nullableStringAdapter below serves only
   * mediaUrl and mediaMeta.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "mediaUrl")

  override fun toString(): String = "GeneratedJsonAdapter(ChatMessageOut)"

  override fun fromJson(reader: JsonReader): ChatMessageOut {
    var action: String? = "send_chat"
    var type: String? = "text"
    var id: String? = null
    var conversationId: String? = null
    var text: String? = null
    var mediaUrl: String? = null
    var mediaMeta: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Example: {"id":"m1","to":"c9","body":"hi"} keeps action "send_chat" and type "text" from
        // their starting values, whereas "action":null throws at this point.
        0 -> action = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("action", "action",
            reader)
        1 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        2 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        3 -> conversationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("conversationId",
            "to", reader)
        4 -> text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "body",
            reader)
        5 -> mediaUrl = nullableStringAdapter.fromJson(reader)
        6 -> mediaMeta = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only id, conversationId and text can still be null here. The error carries both the property
    // name and the JSON key, for example conversationId and to.
    return ChatMessageOut(
        action = action ?: throw Util.missingProperty("action", "action", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        id = id ?: throw Util.missingProperty("id", "id", reader),
        conversationId = conversationId ?: throw Util.missingProperty("conversationId", "to",
            reader),
        text = text ?: throw Util.missingProperty("text", "body", reader),
        mediaUrl = mediaUrl,
        mediaMeta = mediaMeta,
    )
  }

  override fun toJson(writer: JsonWriter, value: ChatMessageOut?) {
    // A null message is refused rather than written; wrapping the adapter with nullSafe() is what
    // allows it.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("action")
    stringAdapter.toJson(writer, value.action)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("to")
    stringAdapter.toJson(writer, value.conversationId)
    writer.name("body")
    stringAdapter.toJson(writer, value.text)
    // The media keys go through the nullable adapter, so a plain text message can pass null here.
    writer.name("media_url")
    nullableStringAdapter.toJson(writer, value.mediaUrl)
    writer.name("media_meta")
    nullableStringAdapter.toJson(writer, value.mediaMeta)
    writer.endObject()
  }
}
