/*
 * Reads and writes JoinConversation JSON, mapping conversation_id and applying the "join" default
 * when type is absent. Reading tracks only type in a presence mask, since conversationId has no
 * default and is required; the mask then selects the plain or the default-arguments constructor.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class JoinConversationJsonAdapter(moshi: Moshi) : JsonAdapter<JoinConversation>() {
    private val options = JsonReader.Options.of("type", "conversation_id")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "type")

    override fun toString(): String = "GeneratedJsonAdapter(JoinConversation)"

    @Volatile
    private var constructorRef: Constructor<JoinConversation>? = null

    override fun fromJson(reader: JsonReader): JoinConversation? {
        var type: String? = null
        var conversationId: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for type fails with unexpectedNull instead of falling back
                // to "join"; only a missing key gets the default.
                0 -> { type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader); mask0 = mask0 and 1.inv() }
                1 -> { conversationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("conversationId", "conversation_id", reader) }
                // For `type` we required non-null (default "join"); for conversationId we require present.
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // -2 means bit 0 was cleared, so type was read. Example: {"conversation_id":"c1"} leaves
        // mask0 at -1, goes to the reflective constructor and gets type "join".
        if (mask0 == -2) {
            return JoinConversation(type = type as String, conversationId = conversationId ?: throw Util.missingProperty("conversationId", "conversation_id", reader))
        }
        val ctor = constructorRef
            ?: JoinConversation::class.java.getDeclaredConstructor(String::class.java, String::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
        // conversationId is checked for presence before the constructor runs, so a missing key
        // throws missingProperty on either path.
        return ctor.newInstance(type, conversationId ?: throw Util.missingProperty("conversationId", "conversation_id", reader), mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: JoinConversation?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("type"); stringAdapter.toJson(writer, value.type)
        writer.name("conversation_id"); stringAdapter.toJson(writer, value.conversationId)
        writer.endObject()
    }
}
