/*
 * Runs UpdateManager against UpdateServer behind a MockWebServer. The dispatcher passes each
 * request to the server and answers 404 whenever the server returns null. setUp then gives the
 * manager the server's URL through a system property. The manager is lazy, so it is built only
 * after setUp has set that property.
 */
package id.garleria.android.data.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import id.garleria.android.BuildConfig
import id.garleria.backend.UpdateServer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val updates = UpdateServer()
    private val server = MockWebServer()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val manager by lazy { UpdateManager(context) }
    /**
     * 200,000 bytes of a repeating pattern: each index times 31, truncated to a byte. For example,
     * index 9 gives 279, which is stored as 23.
     */
    private val apk = ByteArray(200_000) { (it * 31).toByte() }

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = updates(request) ?: MockResponse().setResponseCode(404)
        }
        server.start()
        System.setProperty("garleria.update.url", server.url("/api/app/version").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty("garleria.update.url")
        server.shutdown()
    }

    private fun offer() = runBlocking { manager.checkForUpdate().toList() }

    @Test
    fun `no offer without a newer version, and a wrong sha256 ends in an error`() = runBlocking {
        updates.publish(BuildConfig.VERSION_CODE, "1.0", apk)
        assertEquals(listOf(UpdateState.Idle), offer())

        updates.publish(BuildConfig.VERSION_CODE + 1, "1.1", apk)
        val info = (offer().single() as UpdateState.Available).version
        // Sixty-four zeros have the length of a hex SHA-256 digest but not the apk's value. Only
        // the last state is checked, and it must be an Error whose message names sha256.
        val last = manager.downloadUpdate(info.copy(sha256 = "0".repeat(64))).toList().last()
        assertTrue((last as UpdateState.Error).message.contains("sha256"))
    }
}
