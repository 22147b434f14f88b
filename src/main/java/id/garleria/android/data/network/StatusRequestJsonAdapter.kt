/*
 * Converts StatusRequest objects to and from JSON objects with snake_case keys. fromJson reads
 * keys in any order into locals and records in a bit mask whether image_url and bg_gradient
 * appeared. It then builds the object through the plain constructor, or, when either key is
 * missing, through a cached reflective constructor that fills in their Kotlin defaults. toJson
 * writes all six keys in a fixed order.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StatusRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<StatusRequest>() {
  /**
   * Positions here are the indices that the when branches in fromJson match, from user_id at 0 to
   * bg_gradient at 5.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "user_name",
      "user_avatar", "caption", "image_url", "bg_gradient")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "imageUrl")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "bgGradient")

  @Volatile
  private var constructorRef: Constructor<StatusRequest>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("StatusRequest").append(')') } 

  override fun fromJson(reader: JsonReader): StatusRequest {
    var userId: String? = null
    var userName: String? = null
    var userAvatar: String? = null
    var caption: String? = null
    var imageUrl: String? = null
    // The 0 is passed only when bg_gradient is absent, and its set mask bit makes the constructor
    // use the declared default instead.
    var bgGradient: Int? = 0
    // Bits 4 and 5 stand for the fifth and sixth constructor parameters, imageUrl and bgGradient,
    // and are cleared when those keys are read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws here; an absent key is reported later as a missing
          // property.
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "user_id",
              reader)
        }
        1 -> {
          userName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userName",
              "user_name", reader)
        }
        2 -> {
          userAvatar = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userAvatar",
              "user_avatar", reader)
        }
        3 -> {
          caption = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("caption", "caption",
              reader)
        }
        4 -> {
          // An explicit null still clears the bit, so null overrides the default rather than
          // falling back to it.
          imageUrl = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          bgGradient = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bgGradient",
              "bg_gradient", reader)
          mask0 = mask0 and 0x20.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffffcf is -1 with bits 4 and 5 cleared, meaning both keys appeared. A body without
    // bg_gradient leaves mask0 at 0xffffffef and takes the else branch.
    if (mask0 == 0xffffffcf.toInt()) {
      return StatusRequest(
        userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
        userName = userName ?: throw Util.missingProperty("userName", "user_name", reader),
        userAvatar = userAvatar ?: throw Util.missingProperty("userAvatar", "user_avatar", reader),
        caption = caption ?: throw Util.missingProperty("caption", "caption", reader),
        imageUrl = imageUrl,
        bgGradient = bgGradient!!
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          StatusRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The trailing mask tells the constructor which parameters get defaults, and the final null
      // fills the marker parameter.
      return localConstructor.newInstance(
        userId ?: throw Util.missingProperty("userId", "user_id", reader),
        userName ?: throw Util.missingProperty("userName", "user_name", reader),
        userAvatar ?: throw Util.missingProperty("userAvatar", "user_avatar", reader),
        caption ?: throw Util.missingProperty("caption", "caption", reader),
        imageUrl,
        bgGradient,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: StatusRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value_.userId)
    writer.name("user_name")
    stringAdapter.toJson(writer, value_.userName)
    writer.name("user_avatar")
    stringAdapter.toJson(writer, value_.userAvatar)
    writer.name("caption")
    stringAdapter.toJson(writer, value_.caption)
    writer.name("image_url")
    nullableStringAdapter.toJson(writer, value_.imageUrl)
    writer.name("bg_gradient")
    intAdapter.toJson(writer, value_.bgGradient)
    writer.endObject()
  }
}
