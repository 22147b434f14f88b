/*
 * Converts LoginRequest to and from a JSON object with the username, email, identifier and
 * password keys. fromJson reads keys in any order, skips unknown ones, and records in a bitmask
 * which optional keys it saw. toJson always writes all four keys in a fixed order. A reflective
 * defaults constructor is looked up on the first read that lacks an optional key, then cached.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
class LoginRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginRequest>() {
  /**
   * The index of each name here is the number that selectName returns in fromJson, so this order
   * must match the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("username", "email", "identifier",
      "password")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "username")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "password")

  @Volatile
  private var constructorRef: Constructor<LoginRequest>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("LoginRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): LoginRequest {
    var username: String? = null
    var email: String? = null
    var identifier: String? = null
    var password: String? = null
    // All bits start set, and clearing bit n marks constructor parameter n as supplied. Password
    // has no default, so it never gets a bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          username = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          identifier = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          // An explicit JSON null for password fails here, while an absent password fails later as
          // a missing property.
          password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
              "password", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFFF8 means bits 0 to 2 are all cleared, so every optional key appeared and the plain
    // constructor is enough. With only username and password given, mask0 is 0xFFFFFFFE and the
    // else branch runs.
    if (mask0 == 0xFFFFFFF8.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return LoginRequest(
        username = username,
        email = email,
        identifier = identifier,
        password = password ?: throw Util.missingProperty("password", "password", reader)
      )
    } else {
      // The defaults constructor takes the four fields, the mask and a marker. Bits still set make
      // it use the declared default, here null for email and identifier.
      val localConstructor = constructorRef ?:
          LoginRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      return localConstructor.newInstance(
          username,
          email,
          identifier,
          password ?: throw Util.missingProperty("password", "password", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LoginRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("username")
    nullableStringAdapter.toJson(writer, value_.username)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value_.email)
    writer.name("identifier")
    nullableStringAdapter.toJson(writer, value_.identifier)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.endObject()
  }
}
