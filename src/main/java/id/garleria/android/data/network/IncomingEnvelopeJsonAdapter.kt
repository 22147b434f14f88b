/*
 * Converts IncomingEnvelope to and from JSON with Moshi, mapping snake_case keys such as msg_id
 * and server_ts onto the Kotlin properties. Reading walks the object once, matches each key
 * against a fixed option list, decodes it with the shared string, Long or map adapter and clears
 * one bit per field in a presence mask. After the object closes, that mask picks either the plain
 * constructor or a reflectively found default-arguments constructor.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class IncomingEnvelopeJsonAdapter(moshi: Moshi) : JsonAdapter<IncomingEnvelope>() {
    /**
     * Key order is the contract for selectName: index 0 is type through 13 for data, and each
     * index matches one when branch and the mask bit 1 shl index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "type", "id", "msg_id", "conversation_id", "from", "to",
        "text", "body", "status", "message", "media_url", "media_meta",
        "server_ts", "data"
    )
    /**
     * One nullable String adapter is shared by all twelve string fields, for both reading and
     * writing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "type")
    /**
     * javaObjectType requests boxed java.lang.Long, so a JSON null for server_ts yields null
     * instead of failing on a primitive.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "ts")
    /**
     * Decodes the free-form data object as a Map with String keys; value types are whatever the
     * Moshi instance resolves for Any.
     */
    private val mapAdapter = moshi.adapter<Map<String, Any?>?>(
        Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            Any::class.java
        ), emptySet(), "data"
    )

    override fun toString(): String = "GeneratedJsonAdapter(IncomingEnvelope)"

    @Volatile
    private var constructorRef: Constructor<IncomingEnvelope>? = null

    override fun fromJson(reader: JsonReader): IncomingEnvelope? {
        var type: String? = null
        var id: String? = null
        var msgId: String? = null
        var conversationId: String? = null
        var from: String? = null
        var to: String? = null
        var text: String? = null
        var body: String? = null
        var status: String? = null
        var message: String? = null
        var mediaUrl: String? = null
        var mediaMeta: String? = null
        var ts: Long? = null
        var data: Map<String, Any?>? = null
        // Starts with every bit set; each field read clears bit 1 shl index, so a bit still set
        // afterwards means that key was absent and its default applies.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the option index of the next key, or -1 for any name not in
            // options.
            when (reader.selectName(options)) {
                0 -> { type = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 1.inv() }
                1 -> { id = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 2.inv() }
                2 -> { msgId = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 4.inv() }
                3 -> { conversationId = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 8.inv() }
                4 -> { from = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 16.inv() }
                5 -> { to = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 32.inv() }
                6 -> { text = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 64.inv() }
                7 -> { body = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 128.inv() }
                8 -> { status = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 256.inv() }
                9 -> { message = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 512.inv() }
                10 -> { mediaUrl = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 1024.inv() }
                11 -> { mediaMeta = nullableStringAdapter.fromJson(reader); mask0 = mask0 and 2048.inv() }
                12 -> { ts = nullableLongAdapter.fromJson(reader); mask0 = mask0 and 4096.inv() }
                13 -> { data = mapAdapter.fromJson(reader); mask0 = mask0 and 8192.inv() }
                // Unknown names are skipped together with their values.
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()

        // -16384 is -1 with the low 14 bits cleared, meaning all fourteen keys were seen. Example:
        // an object with only type and data gives -1 and ~1 and ~8192 = -8194, so it takes the
        // reflective path.
        if (mask0 == -16384) {
            return IncomingEnvelope(
                type, id, msgId, conversationId, from, to, text, body,
                status, message, mediaUrl, mediaMeta, ts, data
            )
        }

        // Bitmask path: fall back to the DefaultConstructorMarker constructor.
        val ctor = constructorRef
            ?: IncomingEnvelope::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Long::class.javaObjectType, Map::class.java, Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        // The trailing null fills the marker parameter; bits still set in mask0 tell the
        // constructor which arguments to replace with their null defaults.
        return ctor.newInstance(
            type, id, msgId, conversationId, from, to, text, body,
            status, message, mediaUrl, mediaMeta, ts, data, mask0, null
        )
    }

    /**
     * Writes all fourteen keys in options order; whether null-valued keys appear in the output
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: IncomingEnvelope?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("type"); nullableStringAdapter.toJson(writer, value.type)
        writer.name("id"); nullableStringAdapter.toJson(writer, value.id)
        writer.name("msg_id"); nullableStringAdapter.toJson(writer, value.msgId)
        writer.name("conversation_id"); nullableStringAdapter.toJson(writer, value.conversationId)
        writer.name("from"); nullableStringAdapter.toJson(writer, value.from)
        writer.name("to"); nullableStringAdapter.toJson(writer, value.to)
        writer.name("text"); nullableStringAdapter.toJson(writer, value.text)
        writer.name("body"); nullableStringAdapter.toJson(writer, value.body)
        writer.name("status"); nullableStringAdapter.toJson(writer, value.status)
        writer.name("message"); nullableStringAdapter.toJson(writer, value.message)
        writer.name("media_url"); nullableStringAdapter.toJson(writer, value.mediaUrl)
        writer.name("media_meta"); nullableStringAdapter.toJson(writer, value.mediaMeta)
        writer.name("server_ts"); nullableLongAdapter.toJson(writer, value.ts)
        writer.name("data"); mapAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
