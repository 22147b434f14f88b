/*
 * Converts MomentRequest to and from a JSON object, using the snake_case keys from its
 * annotations. fromJson matches keys by index through a prebuilt options table, skips unknown
 * keys, and keeps the last value when a key repeats. A required field fails at once on an explicit
 * null, and fails on absence after the object closes. Only media_url has a default, so a single
 * mask bit chooses between the primary constructor and a reflective defaults constructor, which is
 * cached after first use. toJson writes all eight keys in declaration order.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
class MomentRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<MomentRequest>() {
  /**
   * These positions are the selectName results 0 to 7 handled in fromJson, so reordering either
   * side sends values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("author_id", "author_name",
      "author_avatar", "content", "media_url", "location", "latitude", "longitude")

  /**
   * One non-null string adapter serves all five required string fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "authorId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "mediaUrl")

  /**
   * Latitude and longitude share this adapter, and a JSON null for either one is rejected rather
   * than given a default.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "latitude")

  @Volatile
  private var constructorRef: Constructor<MomentRequest>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("MomentRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): MomentRequest {
    var authorId: String? = null
    var authorName: String? = null
    var authorAvatar: String? = null
    var content: String? = null
    var mediaUrl: String? = null
    var location: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    // All bits start set, and a cleared bit means that constructor parameter was supplied.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> authorId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authorId",
            "author_id", reader)
        1 -> authorName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authorName",
            "author_name", reader)
        2 -> authorAvatar = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authorAvatar",
            "author_avatar", reader)
        3 -> content = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
            "content", reader)
        4 -> {
          mediaUrl = nullableStringAdapter.fromJson(reader)
          // mediaUrl is parameter 4, so clearing bit 4 (0x10) turns -1 into 0xffffffef. Even a
          // JSON null here counts as supplied and overrides the default.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> location = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("location",
            "location", reader)
        6 -> latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude",
            "latitude", reader)
        7 -> longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude",
            "longitude", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals 0xffffffef only when media_url was present. Required fields set no bits,
    // since they have no default to fall back to.
    if (mask0 == 0xffffffef.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return MomentRequest(
        authorId = authorId ?: throw Util.missingProperty("authorId", "author_id", reader),
        authorName = authorName ?: throw Util.missingProperty("authorName", "author_name", reader),
        authorAvatar = authorAvatar ?: throw Util.missingProperty("authorAvatar", "author_avatar",
            reader),
        content = content ?: throw Util.missingProperty("content", "content", reader),
        mediaUrl = mediaUrl,
        location = location ?: throw Util.missingProperty("location", "location", reader),
        latitude = latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
        longitude = longitude ?: throw Util.missingProperty("longitude", "longitude", reader)
      )
    } else {
      // The parameter list mirrors the constructor, plus the mask int and the marker. The two
      // coordinates use primitive double, and reflection unboxes the boxed values passed below.
      val localConstructor = constructorRef ?: MomentRequest::class.java.getDeclaredConstructor(
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          String::class.java,
          Double::class.javaPrimitiveType,
          Double::class.javaPrimitiveType,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      // Each required value is still checked here, so a missing field throws before reflection is
      // invoked. Bit 4 is still set in this branch, which makes the constructor fill mediaUrl with
      // its null default.
      return localConstructor.newInstance(
          authorId ?: throw Util.missingProperty("authorId", "author_id", reader),
          authorName ?: throw Util.missingProperty("authorName", "author_name", reader),
          authorAvatar ?: throw Util.missingProperty("authorAvatar", "author_avatar", reader),
          content ?: throw Util.missingProperty("content", "content", reader),
          mediaUrl,
          location ?: throw Util.missingProperty("location", "location", reader),
          latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
          longitude ?: throw Util.missingProperty("longitude", "longitude", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: MomentRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("author_id")
    stringAdapter.toJson(writer, value_.authorId)
    writer.name("author_name")
    stringAdapter.toJson(writer, value_.authorName)
    writer.name("author_avatar")
    stringAdapter.toJson(writer, value_.authorAvatar)
    writer.name("content")
    stringAdapter.toJson(writer, value_.content)
    writer.name("media_url")
    nullableStringAdapter.toJson(writer, value_.mediaUrl)
    writer.name("location")
    stringAdapter.toJson(writer, value_.location)
    writer.name("latitude")
    doubleAdapter.toJson(writer, value_.latitude)
    writer.name("longitude")
    doubleAdapter.toJson(writer, value_.longitude)
    writer.endObject()
  }
}
