package id.garleria.android

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.network.PASSWORD
import id.garleria.android.data.network.signUp
import id.garleria.android.data.repository.ChatRepository
import kotlinx.coroutines.runBlocking

/** Types [email] and [password] into LoginScreen, submits and waits until [untilTag] shows (Home's bottom bar by default). */
fun ComposeTestRule.logIn(email: String, password: String = PASSWORD, untilTag: String = "bottom_nav_chat") {
    onNodeWithTag("login_email").performTextInput(email)
    onNodeWithTag("login_password").performTextInput(password)
    onNodeWithTag("login_submit").performClick()
    waitUntil(15_000) { onAllNodesWithTag(untilTag).fetchSemanticsNodes().isNotEmpty() }
}

/** Signs a new user up at the stand-in backend, logs in as that user through LoginScreen and waits for Home; returns the e-mail. */
fun ComposeTestRule.logInAsNewUser(): String {
    val (email, _) = runBlocking { signUp() }
    logIn(email)
    return email
}

/**
 * For a test's @After: the repository outlives the test (one per JVM), so later tests find it as it
 * starts, with its own first user and no backend session.
 */
fun restoreRepository() {
    ErlangBackendManager.disconnect()
    ChatRepository._currentUser.value = ChatRepository.defaultUsers[0]
}
