package id.garleria.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import id.garleria.android.data.network.TokenStore
import id.garleria.backend.StandInBackend
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        StandInBackend.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = restoreRepository()

    // The e-mail of the stand-in account the token saved on the device belongs to: proof of real traffic
    private fun sessionEmail() = synchronized(StandInBackend) { StandInBackend.tokens[TokenStore(rule.activity).getToken()]?.email }

    @Test
    fun `a fresh start shows Login, which refuses an empty field`() {
        rule.onNodeWithTag("bottom_nav_chat").assertDoesNotExist()
        rule.onNodeWithTag("login_submit").assertIsNotEnabled()
        rule.onNodeWithTag("login_email").performTextInput("sari@mail.test")
        rule.onNodeWithTag("login_submit").assertIsNotEnabled()
        rule.onNodeWithTag("login_password").performTextInput("rahasia")
        rule.onNodeWithTag("login_submit").assertIsEnabled()
    }

    @Test
    fun `logging in reaches Home and the session survives a restart`() {
        val email = rule.logInAsNewUser()
        assertEquals(email, sessionEmail())

        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Obrolan").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("bottom_nav_chat").assertIsSelected()
            rule.onNodeWithTag("login_email").assertDoesNotExist()
        }
    }

    @Test
    fun `e-mail registration with the mailed OTP reaches Home, a wrong OTP keeps the dialog with its message`() {
        val email = "baru${UUID.randomUUID().toString().take(6)}@mail.test"
        rule.logIn(email, untilTag = "otp_code")
        rule.onNodeWithTag("otp_code").performTextInput("000000")
        rule.onNodeWithTag("otp_verify").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Verifikasi gagal: invalid_otp").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithTag("otp_code").performTextReplacement(StandInBackend.otpFor(email)!!)
        rule.onNodeWithTag("otp_verify").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Obrolan").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(email, sessionEmail())
    }

    @Test
    fun `the bottom bar switches Chat, Discover and Profile`() {
        rule.logInAsNewUser()
        for (tab in listOf("bottom_nav_discover", "bottom_nav_profile", "bottom_nav_chat")) {
            rule.onNodeWithTag(tab).performClick()
            rule.onNodeWithTag(tab).assertIsSelected()
        }
    }
}
