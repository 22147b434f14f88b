/*
 * Converts AuthResponse to and from JSON with Moshi's streaming reader and writer. Reading matches
 * each key against a fixed option table and stores the value in one local variable. The object is
 * built only after the closing brace has been consumed. Writing emits all eight keys in the same
 * order. One shared nullable string adapter handles every field, so any field may be null or
 * missing without error.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AuthResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AuthResponse>() {
  /**
   * selectName returns indexes 0 to 7 in this order, and the when branches in fromJson rely on
   * that, so both lists must be reordered together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "status",
      "token",
      "user_id",
      "pin",
      "garleria_code",
      "email",
      "message",
      "error")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  override fun toString(): String = "GeneratedJsonAdapter(AuthResponse)"

  override fun fromJson(reader: JsonReader): AuthResponse {
    var status: String? = null
    var token: String? = null
    var userId: String? = null
    var pin: String? = null
    var garleriaCode: String? = null
    var email: String? = null
    var message: String? = null
    var error: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key that is not in the table, such as "avatar", gives -1; its name and value are skipped
      // rather than failing the parse.
      when (reader.selectName(options)) {
        0 -> status = nullableStringAdapter.fromJson(reader)
        1 -> token = nullableStringAdapter.fromJson(reader)
        2 -> userId = nullableStringAdapter.fromJson(reader)
        3 -> pin = nullableStringAdapter.fromJson(reader)
        4 -> garleriaCode = nullableStringAdapter.fromJson(reader)
        5 -> email = nullableStringAdapter.fromJson(reader)
        6 -> message = nullableStringAdapter.fromJson(reader)
        7 -> error = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AuthResponse(
        status = status,
        token = token,
        userId = userId,
        pin = pin,
        garleriaCode = garleriaCode,
        email = email,
        message = message,
        error = error,
    )
  }

  override fun toJson(writer: JsonWriter, value: AuthResponse?) {
    // A null top-level value is refused here; wrapping the adapter with nullSafe() is what allows
    // JSON null to be written.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("token")
    nullableStringAdapter.toJson(writer, value.token)
    writer.name("user_id")
    nullableStringAdapter.toJson(writer, value.userId)
    writer.name("pin")
    nullableStringAdapter.toJson(writer, value.pin)
    writer.name("garleria_code")
    nullableStringAdapter.toJson(writer, value.garleriaCode)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value.email)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.endObject()
  }
}
