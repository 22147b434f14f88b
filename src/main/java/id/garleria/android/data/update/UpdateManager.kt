/*
 * Checks the update server for a newer build, downloads its APK and opens the installer on it. The
 * steps chain: checkForUpdate yields a VersionInfo, downloadUpdate takes it, and the Downloaded
 * state carries the file for installApk. Both flows run on Dispatchers.IO and turn any thrown
 * error into an Error state instead of throwing to the collector.
 */
package id.garleria.android.data.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import id.garleria.android.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Checks the update server for a newer version, downloads its APK (checking the sha256) and hands
 * the file to the system installer.
 */
class UpdateManager(private val context: Context) {
    /**
     * A single client per manager, with OkHttp's default settings.
     */
    private val client = OkHttpClient()
    /**
     * Built once per manager and reused for every version check.
     */
    private val versionAdapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(VersionInfo::class.java)

    /** Emits [UpdateState.Available] when the server's version code is above the app's, else [UpdateState.Idle]. */
    fun checkForUpdate(): Flow<UpdateState> = flow {
        // `use` closes the response after parsing; a missing body throws, and the catch below
        // reports it as Error.
        val info = get(BuildConfig.UPDATE_URL).use { versionAdapter.fromJson(it.body!!.source()) }
        // For example, a server code of 2 against VERSION_CODE 1 gives Available, while 1 gives
        // Idle, as does a null parse.
        emit(if (info != null && info.latestVersionCode > BuildConfig.VERSION_CODE) UpdateState.Available(info) else UpdateState.Idle)
    }.catch { emit(UpdateState.Error(it.message ?: it.javaClass.simpleName)) }.flowOn(Dispatchers.IO)

    /** Downloads the APK with progress; ends in [UpdateState.Downloaded] when its sha256 matches. */
    fun downloadUpdate(info: VersionInfo): Flow<UpdateState> = flow {
        // Emitted first, so progress shows even when the length is unknown.
        emit(UpdateState.Downloading(0f))
        // Named by version code, so downloading the same version again overwrites the earlier
        // file.
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update-${info.latestVersionCode}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        get(info.apkUrl).use { response ->
            val body = response.body!!
            // This is -1 when the server sends no length, and then only the initial 0 is shown.
            val total = body.contentLength()
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var percent = 0
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        // Hashing the bytes as they are written avoids reading the file back.
                        digest.update(buffer, 0, n)
                        done += n
                        // One state per whole percent, not per buffer
                        if (total > 0 && (done * 100 / total).toInt() != percent) {
                            // With total 200000, the first buffer gives done 8192, percent 4 and
                            // an emitted 0.04096; a fast buffer can skip several percent.
                            percent = (done * 100 / total).toInt()
                            emit(UpdateState.Downloading(done.toFloat() / total))
                        }
                    }
                }
            }
        }
        // Two lowercase hex digits per byte, 64 characters in all.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        // Ignoring case lets uppercase hex from the server match.
        if (sha256.equals(info.sha256, ignoreCase = true)) {
            emit(UpdateState.Downloaded(file))
        } else {
            file.delete()
            emit(UpdateState.Error("Berkas rusak: sha256 tidak cocok"))
        }
    }.catch { emit(UpdateState.Error(it.message ?: it.javaClass.simpleName)) }.flowOn(Dispatchers.IO)

    /** Opens the system installer on [file], shared through the app's FileProvider. */
    fun installApk(file: File) {
        // getUriForFile throws when no provider with this authority covers the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK lets a
            // non-activity context start it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /**
     * This call is blocking, which is why both flows move to IO; the caller owns and closes the
     * returned response.
     */
    private fun get(url: String): Response {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            // Closed before throwing so a failed response does not hold its connection; its code
            // stays readable.
            response.close()
            throw IOException("HTTP ${response.code}")
        }
        return response
    }
}
