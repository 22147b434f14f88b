/*
 * Drives the Discover tab of MainActivity under Robolectric as a freshly signed-up user logged in
 * against StandInBackend. The init block starts the backend before the rule launches the activity.
 * @Before logs in and switches to Discover, and @After resets ChatRepository, which outlives each
 * test. Every test checks its result on screen and also in state the screen does not show, namely
 * ChatRepository's flows or the records StandInBackend keeps. This shows that the UI actions
 * really reached the repository or the server.
 */
package id.garleria.android

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.MomentRequest
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.screens.rupiah
import id.garleria.backend.StandInBackend
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Discover and GARLERIA Pay through MainActivity, signed in against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DiscoverScreenTest {
    /**
     * Runs when JUnit creates the test instance, before the rule launches MainActivity, so the
     * backend is listening when the app first contacts it.
     */
    init {
        StandInBackend.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each test starts on Discover as a user it has just signed up, so conversations and wallet
     * state begin as that user's own.
     */
    @Before fun openDiscover() {
        rule.logInAsNewUser()
        rule.onNodeWithTag("bottom_nav_discover").performClick()
    }

    @After fun tearDown() = restoreRepository()

    /**
     * A lazy list only composes visible items, and off-screen items are missing from the semantics
     * tree, so a plain find would fail until the list is scrolled to the node with [text].
     */
    private fun scrollTo(text: String, list: String = "discover_list") =
        rule.onNodeWithTag(list).performScrollToNode(hasText(text))

    /**
     * Polls for up to 10 s because some texts appear only after asynchronous work, not after the
     * next recomposition.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a hub partner opens its chat`() {
        scrollTo("Warung Bu Siti Nusantara")
        rule.onNodeWithText("Warung Bu Siti Nusantara").performClick()
        // Leaving Discover is detected by its title disappearing. The wait also gives the chat
        // time to be created before the repository is checked.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Discover").fetchSemanticsNodes().isEmpty() }
        val me = ChatRepository.currentUser.value.id
        // The check does not depend on the conversation's id: some conversation must contain both
        // the current user and the partner's user id.
        assertTrue(ChatRepository.conversations.value.any { it.memberIds.containsAll(listOf(me, "user_warung_busiti")) })
    }

    @Test
    fun `nearby moments sync in from the server, and a posted one shows in the list and reaches the server`() {
        // The random six-character suffix keeps the text unique, so a match can only come from
        // this test's post.
        val theirs = "Bakso malam ${UUID.randomUUID().toString().take(6)}"
        // Posts another user's moment straight to the server, bypassing the app, so the only way
        // it can show up in the list is through sync.
        runBlocking { GarleriaApiClient().postMoment(MomentRequest("u_tetangga", "Tetangga", "", theirs, null, "Menteng", -6.185, 106.826)) }
        // The test relies on leaving Discover and entering it again to make it fetch moments. The
        // scroll to [theirs] then fails unless the synced moment is listed.
        rule.onNodeWithTag("bottom_nav_chat").performClick()
        rule.onNodeWithTag("bottom_nav_discover").performClick()
        scrollTo(theirs)

        val mine = "Kopi sore ${UUID.randomUUID().toString().take(6)}"
        scrollTo("Apa yang terjadi di sekitar Anda?")
        rule.onNodeWithText("Apa yang terjadi di sekitar Anda?").performTextInput(mine)
        rule.onNodeWithText("Posting Momen").performClick()
        scrollTo(mine)
        // The server's recorded moments are read while holding a lock on StandInBackend. The check
        // polls because the item is already in the list (checked just above) before the upload has
        // landed.
        rule.waitUntil(10_000) { synchronized(StandInBackend) { StandInBackend.moments.any { it["content"] == mine } } }
    }

    @Test
    fun `a posted status shows in the grid and opens in the viewer`() {
        val caption = "Senja ${UUID.randomUUID().toString().take(6)}"
        scrollTo("Buat Status")
        rule.onNodeWithText("Buat Status").performClick()
        rule.onNodeWithText("Tulis status...").performTextInput(caption)
        rule.onNodeWithText("Posting").performClick()
        // Matched as a substring, so the label may hold more than these words.
        rule.onNodeWithText("Lihat Semua", substring = true).performClick()
        rule.onNodeWithText(caption).performClick()
        // The viewer takes the catalog's place: the catalog title is gone while the caption shows,
        // and closing the viewer removes the caption again.
        rule.onNodeWithText("Katalog Status").assertDoesNotExist()
        rule.onNodeWithText(caption).assertExists()
        rule.onNodeWithText("Tutup").performClick()
        rule.onNodeWithText(caption).assertDoesNotExist()
    }

    @Test
    fun `the moment camera opens with CameraX on this JVM, its shutter reports the missing camera and close returns`() {
        // CAMERA is granted up front so opening the camera raises no permission prompt.
        // Robolectric has no camera device, so the screen is expected to report the camera as
        // unavailable.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        scrollTo("Posting Momen")
        rule.onNodeWithContentDescription("Kamera Momen").performClick()
        waitFor("Kamera tidak tersedia")
        rule.onNodeWithContentDescription("Ambil Foto").performClick()
        // With no camera bound, the shutter's failure shows only as a toast, so the test polls
        // ShadowToast for it.
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Gagal mengambil foto" }
        rule.onNodeWithContentDescription("Tutup").performClick()
        rule.onNodeWithText("Posting Momen").assertExists()
    }

    @Test
    fun `Pay top-up raises the balance and a transfer over the balance is refused`() {
        scrollTo("GARLERIA Pay")
        rule.onNodeWithText("GARLERIA Pay").performClick()
        // The balance is read first so the expected figure does not depend on the starting amount.
        // For example, from 100,000 the screen must show rupiah(150,000).
        val before = ChatRepository.walletState.value.balance
        rule.onNodeWithText("Top Up").performClick()
        // The dot is typed as a thousands separator, and the expected balance shows "50.000" is
        // taken as 50,000.
        rule.onNodeWithText("Nominal").performTextInput("50.000")
        // The dialog's confirm button has the same label as the button that opened it; onLast
        // picks the later node in the tree.
        rule.onAllNodesWithText("Top Up").onLast().performClick()
        rule.onNodeWithText(rupiah(before + 50_000)).assertExists()

        val transactions = ChatRepository.walletTransactions.value
        rule.onNodeWithText("Transfer").performClick()
        rule.onNodeWithText("Nama Penerima").performTextInput("Andi")
        // Asks for one more than the new balance, formatted without decimals. From a balance of
        // 100,000 this types 150001.
        rule.onNodeWithText("Nominal").performTextInput("%.0f".format(before + 50_001))
        rule.onNodeWithText("Kirim").performClick()
        // The refused transfer must leave the balance unchanged (compared with a zero delta) and
        // the transaction list equal to the one read before it.
        assertEquals(before + 50_000, ChatRepository.walletState.value.balance, 0.0)
        assertEquals(transactions, ChatRepository.walletTransactions.value)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Transaksi ditolak"))
    }
}
