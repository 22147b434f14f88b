package id.garleria.android.data.update

import com.squareup.moshi.JsonClass

/** The update server's version JSON; Moshi reads and writes it through [VersionInfoJsonAdapter]. */
@JsonClass(generateAdapter = true)
data class VersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val sha256: String,
    val updateType: String,
    val minSupportedVersionCode: Int = 0,
    val changelog: List<String> = emptyList(),
    val releaseDate: String = ""
)
