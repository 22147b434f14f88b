/*
 * Drives MainActivity's Profile and Settings screens under Robolectric with a Compose test rule.
 * Each test starts with a freshly registered user who is logged in by the @Before step, and
 * ChatRepository is restored afterwards. Every UI action is checked against state it should
 * change: toasts through ShadowToast, ChatRepository's flows, SharedPreferences, TokenStore, or
 * StandInBackend's in-memory maps, which are read under its lock. Server-side results are polled
 * with waitUntil rather than asserted at once.
 */
package id.garleria.android.ui.screens

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import id.garleria.android.MainActivity
import id.garleria.android.data.model.AppThemeMode
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.TokenStore
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.logIn
import id.garleria.android.logInAsNewUser
import id.garleria.android.restoreRepository
import id.garleria.backend.StandInBackend
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Profile and Settings through MainActivity, logged in against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    /**
     * Kotlin runs initializers in declaration order, so this runs before the rule below is built
     * and the backend's port is set before the activity starts. JUnit makes a new instance per
     * test, but start() reuses the server that is already running.
     */
    init {
        StandInBackend.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Kept so that the second test can sign the same account back in.
     */
    private lateinit var email: String

    @Before fun logIn() {
        ChatRepository.appContext = rule.activity.applicationContext // as MainActivity's first start sets it
        email = rule.logInAsNewUser()
    }

    /**
     * Runs after every test, including ones that signed out.
     */
    @After fun tearDown() = restoreRepository()

    /** Opens the Settings dialog behind the add button [tag], types each text into the field of its label, and saves. */
    private fun SemanticsNodeInteraction.addThroughDialog(tag: String, vararg fields: Pair<String, String>) {
        // Scrolls the receiving list first, so the add button is composed before it is tapped.
        performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
        // Finds each field by its label text; onNode fails if no node or more than one node
        // matches.
        fields.forEach { (label, text) -> rule.onNode(hasText(label)).performTextInput(text) }
        rule.onNodeWithText("Simpan").performClick()
    }

    @Test
    fun `the display name is edited on Profile, an empty one is refused, and signing out returns to Login without the session`() {
        rule.onNodeWithTag("bottom_nav_profile").performClick()
        rule.onNodeWithTag("profile_edit_name").performClick()
        // A whitespace-only name exercises the blank check, not just the empty one.
        rule.onNodeWithTag("profile_name_field").performTextReplacement("   ")
        rule.onNodeWithTag("profile_save_name").performClick()
        assertEquals("Nama tidak boleh kosong", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithTag("profile_name_field").performTextReplacement("Sari Wulandari")
        rule.onNodeWithTag("profile_save_name").performClick()
        // The field disappearing shows that the save closed edit mode.
        rule.onNodeWithTag("profile_name_field").assertDoesNotExist()
        rule.onNodeWithTag("profile_name").assertTextEquals("Sari Wulandari")

        rule.onNodeWithText("Keluar (Sign Out)").performScrollTo().performClick()
        rule.onNodeWithText("Ya, Keluar").performClick()
        rule.onNodeWithTag("login_email").assertExists()
        assertNull(TokenStore(rule.activity).getToken())
        // Nothing signed in stays behind Login: Back leaves the app instead of returning to Profile
        assertFalse(rule.activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun `Settings turns the app dark, auto-reply rules added, toggled and deleted there are the server's, and sign-in loads them`() {
        rule.onNodeWithContentDescription("Pengaturan").performClick()
        rule.onNodeWithTag("theme_DARK").performClick()
        assertEquals(AppThemeMode.DARK, ChatRepository.themeMode.value)
        val prefs = rule.activity.getSharedPreferences("garleria_prefs", Context.MODE_PRIVATE)
        // The theme must also persist as the enum's name under this key in garleria_prefs.
        assertEquals("DARK", prefs.getString("app_theme_mode", null))

        val me = TokenStore(rule.activity).getUserId()
        // Takes StandInBackend's monitor because its dispatcher changes these maps on the server
        // thread while holding the same lock.
        fun onServer() = synchronized(StandInBackend) { StandInBackend.autoReplyRules[me].orEmpty().map { it.id } }
        val list = rule.onNode(hasScrollAction())
        list.addThroughDialog("auto_reply_add", "Kata kunci (pisahkan dengan koma)" to "ongkir, kirim", "Pesan balasan" to "Ongkir gratis se-Jawa")
        // Waits for exactly one rule on the server whose ids match the app's list in order, so the
        // app's rule id is the one the server issued.
        rule.waitUntil(5000) { onServer().size == 1 && ChatRepository.autoReplyRules.value.map { it.id } == onServer() }
        // Matches nodes inside the row tagged with that server id; single() throws if the server
        // holds anything but one rule.
        val added = hasAnyAncestor(hasTestTag("auto_reply_${onServer().single()}"))
        list.performScrollToNode(hasText("Aturan: ongkir"))
        rule.onNode(isToggleable() and added).performClick()
        // Checked at once, with no wait, unlike the add and delete steps.
        assertFalse(ChatRepository.autoReplyRules.value.single().isEnabled)
        rule.onNode(hasText("Hapus") and added).performClick()
        // Deleting must clear the rule both on the server and in ChatRepository.
        rule.waitUntil(5000) { onServer().isEmpty() && ChatRepository.autoReplyRules.value.isEmpty() }

        // A rule the server keeps (added on another device) is the app's after the next sign-in
        val kept = runBlocking { GarleriaApiClient().addAutoReplyRule("jam buka", "Buka 08.00", TokenStore(rule.activity).getToken()!!) }
        // The kept rule was added through GarleriaApiClient with this session's token, not through
        // the app, so its arrival can only be seen after logging out and back in below.
        list.performScrollToNode(hasTestTag("settings_logout"))
        rule.onNodeWithTag("settings_logout").performClick()
        rule.logIn(email)
        // Comparing with listOf(kept) also checks that the deleted rule did not come back.
        rule.waitUntil(5000) { ChatRepository.autoReplyRules.value.map { it.id } == listOf(kept) }
    }

    @Test
    fun `a webhook added in Settings is pinged at its URL and shows the real status, or the failure at a closed port`() {
        var received: String? = null
        // Tried before the backend's own routes: it answers 202 and records the body only for
        // /hook/crm, and returns null so other paths route as usual.
        StandInBackend.addHandler { req -> if (req.path == "/hook/crm") MockResponse().setResponseCode(202).also { received = req.body.readUtf8() } else null }
        rule.onNodeWithContentDescription("Pengaturan").performClick()
        val list = rule.onNode(hasScrollAction())
        list.addThroughDialog("webhook_add", "Nama webhook" to "CRM Toko", "URL endpoint" to "${StandInBackend.baseUrl}/hook/crm")
        // ServerSocket(0) picks a free port and use closes it right away, leaving nothing
        // listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        ChatRepository.addWebhook("Server Mati", "${StandInBackend.baseUrl.substringBeforeLast(':')}:$closedPort/hook")

        // Taps the webhook's Test button and returns the toast that follows
        fun ping(name: String): String {
            // Counts toasts instead of reading the latest one, since an earlier step may already
            // have left a toast.
            val before = ShadowToast.shownToastCount()
            // Finds the webhook by name; first throws if no webhook has that name.
            val button = hasText("Test") and hasAnyAncestor(hasTestTag("webhook_${ChatRepository.webhooks.value.first { it.name == name }.id}"))
            list.performScrollToNode(button)
            rule.onNode(button).performClick()
            // waitForIdle inside the condition lets Compose and the main looper process the result
            // before the count is checked; allows 8000 ms, more than the other waits.
            rule.waitUntil(8000) { rule.waitForIdle(); ShadowToast.shownToastCount() > before }
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Ping webhook terkirim! Status: 202 OK", ping("CRM Toko"))
        // The handler sets received on the server thread; the !! fails the test if the ping never
        // reached /hook/crm.
        assertTrue(received!!.contains("\"event\":\"ping\""))
        // The status must also appear in the webhook's row, not only in the toast.
        rule.onNodeWithText("202 OK").assertExists()
        assertTrue(ping("Server Mati").startsWith("Ping webhook gagal: Tidak terhubung"))
    }
}
