/*
 * Publishes an update one version above the running build before MainActivity launches. It then
 * walks the launch-time update dialog from its release notes through download to install. The
 * install step is checked through the intent the activity starts: a view intent for an APK with
 * read permission granted. The file that intent names in the cache's updates folder must hold
 * exactly the published bytes.
 */
package id.garleria.android

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import id.garleria.backend.StandInBackend
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateAtLaunchTest {
    /**
     * 200,000 bytes, each its index times 31 cut to a byte (index 9 gives 279, stored as 23). The
     * downloaded file is compared against it byte for byte.
     */
    private val apk = ByteArray(200_000) { (it * 31).toByte() }

    init {
        StandInBackend.start()
        // Published in init, before the rule launches the activity, so the version check at launch
        // already finds it.
        StandInBackend.updates.publish(BuildConfig.VERSION_CODE + 1, "1.1", apk, listOf("Perbaikan panggilan"))
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a newer version at launch shows the dialog, downloads and hands the APK to the installer`() {
        waitForText("Pembaruan Tersedia")
        // The release note given to publish must be listed in the dialog as a bullet line.
        rule.onNodeWithText("• Perbaikan panggilan").assertExists()
        rule.onNodeWithText("Unduh").performClick()
        waitForText("Pasang")
        rule.onNodeWithText("Pasang").performClick()

        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Stripping the file provider's updates prefix leaves the file's name inside
        // cacheDir/updates.
        val name = intent.data.toString().removePrefix("content://id.garleria.android.fileprovider/updates/")
        assertArrayEquals(apk, File(File(rule.activity.cacheDir, "updates"), name).readBytes())
    }
}
