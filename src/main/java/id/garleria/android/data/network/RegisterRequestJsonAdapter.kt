/*
 * Converts a RegisterRequest to and from a JSON object with five keys. fromJson accepts the keys
 * in any order and records in mask0 which defaulted parameters appeared. It then calls either the
 * primary constructor or a cached reflective constructor that applies Kotlin defaults for the
 * absent ones. toJson writes all five keys in a fixed order.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class RegisterRequestJsonAdapter(moshi: Moshi) : JsonAdapter<RegisterRequest>() {
  /**
   * selectName returns an index into this list, which the when branches match on; an unknown key
   * gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("email", "username", "password",
      "display_name", "device_uuid")

  /**
   * Shared by email, username and device_uuid; its result is stored without a null check.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "email")

  /**
   * Used for password and display_name, where a null result throws unexpectedNull instead of being
   * stored.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "password")

  @Volatile
  private var constructorRef: Constructor<RegisterRequest>? = null

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("RegisterRequest").append(')') }

  override fun fromJson(reader: JsonReader): RegisterRequest {
    var email: String? = null
    var username: String? = null
    var password: String? = null
    var displayName: String? = null
    var deviceUuid: String? = null
    // Bits 0, 1 and 4 are cleared when email, username or device_uuid is read. The bits for
    // password and display_name are never touched because those parameters have no default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          username = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.shl(1).inv())
        }
        2 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
            "password", reader)
        3 -> displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName",
            "display_name", reader)
        4 -> {
          deviceUuid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.shl(4).inv())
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
    // 0xffffffec is -1 with bits 0, 1 and 4 cleared. For example, a body with only password and
    // display_name leaves mask0 at -1, so the else branch runs.
    return if (mask0 == 0xffffffec.toInt()) {
      // If every parameter with a default value was present, the primary constructor can be
      // used without Kotlin default masks/markers.
      RegisterRequest(
        email = email,
        username = username,
        password = password ?: throw Util.missingProperty("password", "password", reader),
        displayName = displayName ?: throw Util.missingProperty("displayName", "display_name",
            reader),
        deviceUuid = deviceUuid
      )
    } else {
      // Takes the five values, then mask0 (set bits mean use the default) and a null marker; it is
      // looked up once and then kept in constructorRef.
      val localConstructor: Constructor<RegisterRequest> = this.constructorRef ?:
          RegisterRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          email,
          username,
          password ?: throw Util.missingProperty("password", "password", reader),
          displayName ?: throw Util.missingProperty("displayName", "display_name", reader),
          deviceUuid,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: RegisterRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Keys go out in declaration order, whatever was present when decoding.
    writer.name("email")
    nullableStringAdapter.toJson(writer, value.email)
    writer.name("username")
    nullableStringAdapter.toJson(writer, value.username)
    writer.name("password")
    stringAdapter.toJson(writer, value.password)
    writer.name("display_name")
    stringAdapter.toJson(writer, value.displayName)
    writer.name("device_uuid")
    nullableStringAdapter.toJson(writer, value.deviceUuid)
    writer.endObject()
  }
}
