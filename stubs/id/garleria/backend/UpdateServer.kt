package id.garleria.backend

// Stand-in for the app's update server (the real one cannot be had). A handler for the stand-in
// backend's MockWebServer: serves the version JSON at the path of BuildConfig.UPDATE_URL and the
// APK bytes of the published release at the apkUrl that JSON names, with their computed sha256.

import com.squareup.moshi.Moshi
import id.garleria.android.BuildConfig
import id.garleria.android.data.update.VersionInfo
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.security.MessageDigest

class UpdateServer : (RecordedRequest) -> MockResponse? {
    private class Release(val code: Int, val name: String, val apk: ByteArray, val changelog: List<String>)

    @Volatile private var release: Release? = null
    private val adapter = Moshi.Builder().build().adapter(VersionInfo::class.java)

    /** Publishes a release; until the first one the version path answers 404. */
    fun publish(versionCode: Int, versionName: String, apk: ByteArray, changelog: List<String> = emptyList()) {
        release = Release(versionCode, versionName, apk, changelog)
    }

    override fun invoke(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        val apkPath = "/updates/app-release.apk"
        return when (url.encodedPath) {
            BuildConfig.UPDATE_URL.toHttpUrl().encodedPath -> release?.let {
                val info = VersionInfo(
                    latestVersionCode = it.code,
                    latestVersionName = it.name,
                    apkUrl = url.resolve(apkPath).toString(),
                    sha256 = MessageDigest.getInstance("SHA-256").digest(it.apk).joinToString("") { b -> "%02x".format(b) },
                    updateType = "optional",
                    changelog = it.changelog
                )
                MockResponse().setHeader("Content-Type", "application/json").setBody(adapter.toJson(info))
            } ?: MockResponse().setResponseCode(404)
            apkPath -> release?.let {
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(it.apk))
            } ?: MockResponse().setResponseCode(404)
            else -> null
        }
    }
}
