/*
 * Converts VerifyOtpRequest to and from a JSON object with "email" and "otp_code" keys. Both
 * fields are required and have no defaults, so fromJson calls the constructor directly without a
 * mask.
 */
package id.garleria.android.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VerifyOtpRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<VerifyOtpRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("email", "otp_code")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "email")

  /**
   * The capacity 38 matches the length of the returned text.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("VerifyOtpRequest").append(')') } 

  override fun fromJson(reader: JsonReader): VerifyOtpRequest {
    var email: String? = null
    var otpCode: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit null throws here, while a missing key throws when the object is built.
          email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email",
              reader)
        }
        1 -> {
          otpCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("otpCode",
              "otp_code", reader)
        }
      }
    }
    reader.endObject()
    return VerifyOtpRequest(
      email = email ?: throw Util.missingProperty("email", "email", reader),
      otpCode = otpCode ?: throw Util.missingProperty("otpCode", "otp_code", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: VerifyOtpRequest?) {
    // A null value throws; the adapter has to be wrapped with nullSafe to write null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are always written in the same order, email then otp_code.
    writer.beginObject()
    writer.name("email")
    stringAdapter.toJson(writer, value_.email)
    writer.name("otp_code")
    stringAdapter.toJson(writer, value_.otpCode)
    writer.endObject()
  }
}
