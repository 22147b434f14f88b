package id.garleria.android.ui.screens

import android.content.Context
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
import id.garleria.android.data.network.TokenStore
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.logInAsNewUser
import id.garleria.android.restoreRepository
import id.garleria.backend.StandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Profile and Settings through MainActivity, logged in against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    init {
        StandInBackend.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun logIn() { rule.logInAsNewUser() }

    @After fun tearDown() = restoreRepository()

    @Test
    fun `the display name is edited on Profile, an empty one is refused, and signing out returns to Login without the session`() {
        rule.onNodeWithTag("bottom_nav_profile").performClick()
        rule.onNodeWithTag("profile_edit_name").performClick()
        rule.onNodeWithTag("profile_name_field").performTextReplacement("   ")
        rule.onNodeWithTag("profile_save_name").performClick()
        assertEquals("Nama tidak boleh kosong", ShadowToast.getTextOfLatestToast())

        rule.onNodeWithTag("profile_name_field").performTextReplacement("Sari Wulandari")
        rule.onNodeWithTag("profile_save_name").performClick()
        rule.onNodeWithTag("profile_name_field").assertDoesNotExist()
        rule.onNodeWithTag("profile_name").assertTextEquals("Sari Wulandari")

        rule.onNodeWithText("Keluar (Sign Out)").performScrollTo().performClick()
        rule.onNodeWithText("Ya, Keluar").performClick()
        rule.onNodeWithTag("login_email").assertExists()
        assertNull(TokenStore(rule.activity).getToken())
    }

    @Test
    fun `Settings turns the app dark, and toggles, deletes and adds auto-reply rules`() {
        rule.onNodeWithContentDescription("Pengaturan").performClick()
        rule.onNodeWithTag("theme_DARK").performClick()
        assertEquals(AppThemeMode.DARK, ChatRepository.themeMode.value)
        val prefs = rule.activity.getSharedPreferences("garleria_prefs", Context.MODE_PRIVATE)
        assertEquals("DARK", prefs.getString("app_theme_mode", null))

        val list = rule.onNode(hasScrollAction())
        val greeting = hasAnyAncestor(hasTestTag("auto_reply_ar_greeting"))
        list.performScrollToNode(hasTestTag("auto_reply_ar_greeting"))
        rule.onNode(isToggleable() and greeting).performClick()
        assertFalse(ChatRepository.autoReplyRules.value.first { it.id == "ar_greeting" }.isEnabled)
        rule.onNode(hasText("AKTIF") and greeting).assertDoesNotExist()
        rule.onNode(hasText("Hapus") and greeting).performClick()
        rule.onNodeWithTag("auto_reply_ar_greeting").assertDoesNotExist()

        rule.onNodeWithTag("auto_reply_add").performClick()
        rule.onNode(hasText("Kata kunci (pisahkan dengan koma)")).performTextInput("ongkir, kirim")
        rule.onNode(hasText("Pesan balasan")).performTextInput("Ongkir gratis se-Jawa")
        rule.onNodeWithText("Simpan").performClick()
        list.performScrollToNode(hasText("Aturan: ongkir"))
        val me = TokenStore(rule.activity).getUserId()
        rule.waitUntil(5000) { synchronized(StandInBackend) { StandInBackend.autoReplyRules[me].orEmpty().any { it.reply == "Ongkir gratis se-Jawa" } } }
    }
}
