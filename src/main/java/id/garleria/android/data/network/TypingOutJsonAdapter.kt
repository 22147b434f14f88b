/*
 * Converts TypingOut to and from a JSON object with "type" and "conversation_id" keys. When "type"
 * is absent, fromJson builds the object through a cached reflective constructor that applies the
 * declared default for type. conversation_id is always required.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TypingOutJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TypingOut>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "conversation_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  /**
   * Cached after the first lookup and reused by later calls.
   */
  @Volatile
  private var constructorRef: Constructor<TypingOut>? = null

  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("TypingOut").append(')') } 

  override fun fromJson(reader: JsonReader): TypingOut {
    var type: String? = null
    var conversationId: String? = null
    // Bit 0 tracks the type parameter and is cleared once a non-null "type" value is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null for type throws instead of falling back to the default.
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          conversationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "conversationId", "conversation_id", reader)
        }
      }
    }
    reader.endObject()
    // 0xfffffffe means only bit 0 was cleared, so type was read and the cast below cannot fail. If
    // "type" is missing, mask0 stays -1 and the constructor substitutes the default for type,
    // ignoring the null that is passed.
    if (mask0 == 0xfffffffe.toInt()) {
      return TypingOut(
        type = type as String,
        conversationId = conversationId ?: throw Util.missingProperty("conversationId",
            "conversation_id", reader)
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          TypingOut::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(type,
          conversationId ?: throw Util.missingProperty("conversationId", "conversation_id", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: TypingOut?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("conversation_id")
    stringAdapter.toJson(writer, value_.conversationId)
    writer.endObject()
  }
}
