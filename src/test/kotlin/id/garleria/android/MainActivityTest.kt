/*
 * Launches MainActivity under Robolectric with StandInBackend running and covers the ways into the
 * app. It tests the login form's enabling rule, password login with its error path, and a session
 * that survives an activity restart. It also covers e-mail sign-up through an OTP dialog, phone
 * sign-up with a PIN, and bottom-bar navigation. Proof that a login really happened comes from the
 * token TokenStore saved: sessionEmail looks that token up in the backend's token table. Every
 * test ends with restoreRepository, since ChatRepository and the backend connection outlive the
 * activity.
 */
package id.garleria.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import id.garleria.android.data.network.PASSWORD
import id.garleria.android.data.network.TokenStore
import id.garleria.android.data.network.signUp
import id.garleria.backend.StandInBackend
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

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
        // A new Robolectric app has no saved token, so it must start on Login without the bottom
        // bar.
        rule.onNodeWithTag("bottom_nav_chat").assertDoesNotExist()
        // Submit is enabled only when both fields hold text: disabled when both are empty, still
        // disabled with only the e-mail, enabled once the password is added too.
        rule.onNodeWithTag("login_submit").assertIsNotEnabled()
        rule.onNodeWithTag("login_email").performTextInput("sari@mail.test")
        rule.onNodeWithTag("login_submit").assertIsNotEnabled()
        rule.onNodeWithTag("login_password").performTextInput("rahasia")
        rule.onNodeWithTag("login_submit").assertIsEnabled()
    }

    @Test
    fun `logging in reaches Home and the session survives a restart, a wrong password keeps Login with its message`() {
        val (email, _) = runBlocking { signUp() }
        // logIn waits for login_submit, which is already shown, so it returns at once; the failure
        // itself is awaited through the toast below.
        rule.logIn(email, "salah", untilTag = "login_submit")
        // waitForIdle inside the condition lets the failed request's result reach the main thread
        // before the latest toast is read.
        rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Gagal masuk: invalid_credentials" }
        rule.onNodeWithTag("bottom_nav_chat").assertDoesNotExist()
        // A failed login must store no token.
        assertNull(TokenStore(rule.activity).getToken())

        // Replacement instead of input, so the wrong password is overwritten and not appended to.
        rule.onNodeWithTag("login_password").performTextReplacement(PASSWORD)
        rule.onNodeWithTag("login_submit").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("bottom_nav_chat").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(email, sessionEmail())

        // Closing this scenario and launching a new MainActivity is a restart within the same app.
        // The saved token must lead straight to Home with Chat selected and no login field.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Obrolan").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("bottom_nav_chat").assertIsSelected()
            rule.onNodeWithTag("login_email").assertDoesNotExist()
        }
    }

    @Test
    fun `e-mail registration with the mailed OTP reaches Home, a wrong OTP keeps the dialog with its message`() {
        // An address nobody has signed up with: logging in with it starts registration, so logIn
        // waits for the OTP field instead of Home.
        val email = "baru${UUID.randomUUID().toString().take(6)}@mail.test"
        rule.logIn(email, untilTag = "otp_code")
        // A made-up code is refused with invalid_otp, and the dialog stays open for another
        // attempt.
        rule.onNodeWithTag("otp_code").performTextInput("000000")
        rule.onNodeWithTag("otp_verify").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Verifikasi gagal: invalid_otp").fetchSemanticsNodes().isNotEmpty() }

        // The right code comes from the backend's record of what it mailed to this address; the !!
        // fails the test if nothing was sent.
        rule.onNodeWithTag("otp_code").performTextReplacement(StandInBackend.otpFor(email)!!)
        rule.onNodeWithTag("otp_verify").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Obrolan").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(email, sessionEmail())
    }

    @Test
    fun `the bottom bar switches Chat, Discover and Profile`() {
        rule.logInAsNewUser()
        // Each tab must report itself selected right after it is clicked. The loop ends on Chat.
        for (tab in listOf("bottom_nav_discover", "bottom_nav_profile", "bottom_nav_chat")) {
            rule.onNodeWithTag(tab).performClick()
            rule.onNodeWithTag(tab).assertIsSelected()
        }
        // Each tab takes the last one's place: Back from Profile, reached through Discover, returns to Chat
        rule.onNodeWithTag("bottom_nav_discover").performClick()
        rule.onNodeWithTag("bottom_nav_profile").performClick()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithTag("bottom_nav_chat").assertIsSelected()
    }

    @Test
    fun `a phone number registers with its PIN and reaches Home, a wrong PIN for it keeps Login with the server's refusal`() {
        // A random eight-digit tail after 81 makes a number no earlier run registered; for
        // example, 12345678 gives 8112345678.
        val phone = "81" + (10_000_000..99_999_999).random()
        // Opens phone registration from Login and submits [phone] with [pin]. It is called twice
        // with the same number, the second time after it is already registered.
        fun register(pin: String) {
            rule.onNodeWithText("Daftar dengan Nomor HP (SIM)").performClick()
            rule.onNodeWithTag("phone_number").performTextInput(phone)
            rule.onNodeWithTag("phone_pin").performTextInput(pin)
            rule.onNodeWithText("Daftar").performClick()
        }
        // The registration's steps wait on the main thread's clock
        fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition() }

        register("246810")
        waitFor { rule.onAllNodesWithTag("bottom_nav_chat").fetchSemanticsNodes().isNotEmpty() }
        // Logging out returns to Login so the same number can go through registration again.
        rule.onNodeWithContentDescription("Keluar").performClick()
        register("999999")
        // A different PIN for the registered number must bring the server's HTTP 401 in a toast.
        // orEmpty covers the time before any toast has been shown.
        waitFor { ShadowToast.getTextOfLatestToast().orEmpty().contains("HTTP 401") }
        rule.onNodeWithTag("bottom_nav_chat").assertDoesNotExist()
    }
}
