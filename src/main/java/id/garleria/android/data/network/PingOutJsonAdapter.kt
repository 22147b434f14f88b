/*
 * Reads and writes a PingOut as a JSON object with one string key, "type", and skips any other
 * keys. fromJson records in a bit mask whether "type" arrived. It then calls the plain
 * constructor, or a reflective defaults constructor cached in constructorRef. toJson always writes
 * the single key.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PingOutJsonAdapter(moshi: Moshi) : JsonAdapter<PingOut>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  /**
   * Filled on the first lookup. It is volatile so other threads see the stored value, and a race
   * between threads only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<PingOut>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("PingOut").append(')') }

  override fun fromJson(reader: JsonReader): PingOut {
    var type: String? = null
    // Starts with every bit set; reading "type" clears bit 0, so 0xfffffffe means the key was
    // present.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
              reader)
          mask0 = mask0 and (1.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        else -> {
          // Do nothing.
        }
      }
    }
    reader.endObject()
    return if (mask0 == 0xfffffffe.toInt()) {
      PingOut(
        type = type!!
      )
    } else {
      // Here "type" was absent, so mask0 still has bit 0 set and the synthetic constructor fills
      // that parameter from its Kotlin default; the trailing null is the marker argument.
      val localConstructor: Constructor<PingOut> = this.constructorRef ?:
          PingOut::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          type,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: PingOut?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.endObject()
  }
}
