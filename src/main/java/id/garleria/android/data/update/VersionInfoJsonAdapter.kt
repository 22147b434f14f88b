/*
 * Converts VersionInfo objects to and from JSON objects with Moshi. fromJson reads the object
 * once, matching each key by its index in the options table and keeping the values in local
 * variables, while a bitmask records which of the three defaulted properties were seen. After the
 * object closes, it calls the primary constructor if all three were present, and otherwise a
 * cached reflective constructor that takes the mask. toJson writes all eight properties in a fixed
 * order, and both directions use the same delegate adapters.
 */
package id.garleria.android.data.update

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class VersionInfoJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<VersionInfo>() {
    /**
     * Key order here sets the indices that selectName returns, so it must stay in step with the
     * branches in fromJson and with the constructor argument slots.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "latestVersionCode",
            "latestVersionName",
            "apkUrl",
            "sha256",
            "updateType",
            "minSupportedVersionCode",
            "changelog",
            "releaseDate"
        )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "latestVersionCode")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "latestVersionName")
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "changelog"
    )

    @Volatile
    private var constructorRef: Constructor<VersionInfo>? = null

    /**
     * Capacity 33 is exactly the output length: 21 characters of prefix, 11 for the class name and
     * 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("VersionInfo").append(')')
    }

    /**
     * An explicit JSON null for any property throws unexpectedNull at once, while a missing
     * required property throws missingProperty only after the whole object has been read. A
     * repeated key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): VersionInfo? {
        var latestVersionCode: Int? = null
        var latestVersionName: String? = null
        var apkUrl: String? = null
        var sha256: String? = null
        var updateType: String? = null
        // Starts at 0 rather than null because this slot feeds a primitive int parameter of the
        // reflective constructor; when the key is absent, the 0 is passed but ignored because its
        // mask bit stays set.
        var minSupportedVersionCode: Int? = 0
        var changelog: List<String>? = null
        var releaseDate: String? = null
        // Every bit starts set, meaning use the default; bits 5, 6 and 7, which match the
        // parameter positions, are cleared as their properties are read.
        var mask0 = -1
        
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    latestVersionCode = intAdapter.fromJson(reader)
                    if (latestVersionCode == null) throw Util.unexpectedNull("latestVersionCode", "latestVersionCode", reader)
                }
                1 -> {
                    latestVersionName = stringAdapter.fromJson(reader)
                    if (latestVersionName == null) throw Util.unexpectedNull("latestVersionName", "latestVersionName", reader)
                }
                2 -> {
                    apkUrl = stringAdapter.fromJson(reader)
                    if (apkUrl == null) throw Util.unexpectedNull("apkUrl", "apkUrl", reader)
                }
                3 -> {
                    sha256 = stringAdapter.fromJson(reader)
                    if (sha256 == null) throw Util.unexpectedNull("sha256", "sha256", reader)
                }
                4 -> {
                    updateType = stringAdapter.fromJson(reader)
                    if (updateType == null) throw Util.unexpectedNull("updateType", "updateType", reader)
                }
                5 -> {
                    minSupportedVersionCode = intAdapter.fromJson(reader)
                    if (minSupportedVersionCode == null) throw Util.unexpectedNull("minSupportedVersionCode", "minSupportedVersionCode", reader)
                    // Clears bit 5 (value 32) to mark minSupportedVersionCode as supplied.
                    mask0 = mask0 and 0xFFFFFFDF.toInt()
                }
                6 -> {
                    changelog = listOfStringAdapter.fromJson(reader)
                    if (changelog == null) throw Util.unexpectedNull("changelog", "changelog", reader)
                    mask0 = mask0 and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    releaseDate = stringAdapter.fromJson(reader)
                    if (releaseDate == null) throw Util.unexpectedNull("releaseDate", "releaseDate", reader)
                    // Clears bit 7 (value 128); when all three are read, mask0 is -1 - 32 - 64 -
                    // 128 = -225.
                    mask0 = mask0 and 0xFFFFFF7F.toInt()
                }
                -1 -> {
                    // Unknown keys (selectName returns -1) are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All parameters that have defaults were present, so the primary constructor can be called directly
        if (mask0 == -225) {
            // The !! and the casts hold because a mask of -225 means all three defaulted
            // properties were read and null-checked.
            return VersionInfo(
                latestVersionCode = latestVersionCode ?: throw Util.missingProperty("latestVersionCode", "latestVersionCode", reader),
                latestVersionName = latestVersionName ?: throw Util.missingProperty("latestVersionName", "latestVersionName", reader),
                apkUrl = apkUrl ?: throw Util.missingProperty("apkUrl", "apkUrl", reader),
                sha256 = sha256 ?: throw Util.missingProperty("sha256", "sha256", reader),
                updateType = updateType ?: throw Util.missingProperty("updateType", "updateType", reader),
                minSupportedVersionCode = minSupportedVersionCode!!,
                changelog = changelog as List<String>,
                releaseDate = releaseDate as String
            )
        } else {
            // Kotlin's defaults constructor takes the eight properties, then an Int mask whose set
            // bits tell it which parameters to replace with their defaults, then a
            // DefaultConstructorMarker slot, which is passed as null.
            val localConstructor = constructorRef ?: VersionInfo::class.java.getDeclaredConstructor(
                Int::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                List::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }

            // Example: if only changelog is missing, mask0 is -1 - 32 - 128 = -161, so bit 6 stays
            // set and the null in slot 6 is replaced by the default changelog.
            val constructorArgs = arrayOfNulls<Any>(10)
            constructorArgs[0] = latestVersionCode ?: throw Util.missingProperty("latestVersionCode", "latestVersionCode", reader)
            constructorArgs[1] = latestVersionName ?: throw Util.missingProperty("latestVersionName", "latestVersionName", reader)
            constructorArgs[2] = apkUrl ?: throw Util.missingProperty("apkUrl", "apkUrl", reader)
            constructorArgs[3] = sha256 ?: throw Util.missingProperty("sha256", "sha256", reader)
            constructorArgs[4] = updateType ?: throw Util.missingProperty("updateType", "updateType", reader)
            constructorArgs[5] = minSupportedVersionCode
            constructorArgs[6] = changelog
            constructorArgs[7] = releaseDate
            constructorArgs[8] = mask0
            constructorArgs[9] = null

            return localConstructor.newInstance(*constructorArgs)
        }
    }

    /**
     * Writes every property, including those equal to their defaults, in the options order; a null
     * value throws NullPointerException instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: VersionInfo?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("latestVersionCode")
        intAdapter.toJson(writer, value_.latestVersionCode)
        writer.name("latestVersionName")
        stringAdapter.toJson(writer, value_.latestVersionName)
        writer.name("apkUrl")
        stringAdapter.toJson(writer, value_.apkUrl)
        writer.name("sha256")
        stringAdapter.toJson(writer, value_.sha256)
        writer.name("updateType")
        stringAdapter.toJson(writer, value_.updateType)
        writer.name("minSupportedVersionCode")
        intAdapter.toJson(writer, value_.minSupportedVersionCode)
        writer.name("changelog")
        listOfStringAdapter.toJson(writer, value_.changelog)
        writer.name("releaseDate")
        stringAdapter.toJson(writer, value_.releaseDate)
        writer.endObject()
    }
}
