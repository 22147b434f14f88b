/*
 * Exercises the home screen through MainActivity against StandInBackend. logIn() signs up a new
 * user and keeps its id and token. account() creates further users through GarleriaApiClient,
 * using the OTP the backend holds. chatClient() connects a GarleriaWebSocketClient for one of
 * those users and waits for CONNECTED. contactsOnServer() writes users into the signed-in user's
 * contact list on the backend and syncs them into ChatRepository. Each test then acts through the
 * UI and checks what those sockets receive. tearDown disconnects every socket opened, ends any
 * call and restores the repository.
 */
package id.garleria.android.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import id.garleria.android.MainActivity
import id.garleria.android.logInAsNewUser
import id.garleria.android.restoreRepository
import id.garleria.android.data.model.BroadcastSessionStatus
import id.garleria.android.data.model.ContactRequestStatus
import id.garleria.android.data.network.ConnectionState
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.GarleriaApiClient.ApiResult
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.network.IncomingEvent
import id.garleria.android.data.network.PASSWORD
import id.garleria.android.data.network.TokenStore
import id.garleria.android.data.network.next
import id.garleria.android.data.repository.ChatRepository
import id.garleria.backend.StandInBackend
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home screen's jobs through MainActivity, signed in against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    init {
        // Started in the constructor, before the rule launches MainActivity.
        StandInBackend.start()
    }

    private val api = GarleriaApiClient()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Every chatClient socket is kept here so tearDown can disconnect it.
     */
    private val sockets = mutableListOf<GarleriaWebSocketClient>()
    private lateinit var myId: String
    private lateinit var myToken: String

    @After
    fun tearDown() {
        sockets.forEach { it.disconnect() }
        ChatRepository.endCall()
        restoreRepository()
    }

    private fun logIn() {
        val email = rule.logInAsNewUser()
        // The user id comes from the backend's record for the email used to log in.
        myId = StandInBackend.findUser(email)!!.userId
        myToken = TokenStore(rule.activity).getToken()!!
    }

    /**
     * Matches any node, not only nodes inside a list.
     */
    private fun waitForText(text: String) = rule.waitUntil(8000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Another stand-in user, signed up by e-mail with [name] as display name. */
    private suspend fun account(name: String): ApiResult.Success {
        // The lowercased name plus six UUID characters keeps repeated names unique across tests.
        val email = "${name.lowercase()}${UUID.randomUUID().toString().take(6)}@mail.test"
        api.registerEmailInit(email, PASSWORD, name, "dev-$name")
        // The cast fails the test unless verification returns Success.
        return api.verifyEmailOtp(email, StandInBackend.otpFor(email)!!) as ApiResult.Success
    }

    private suspend fun chatClient(token: String) = GarleriaWebSocketClient().also {
        sockets += it
        it.connect(token)
        // Returns only once the socket reaches CONNECTED, within 5 seconds.
        withTimeout(5000) { it.connectionState.first { state -> state == ConnectionState.CONNECTED } }
    }

    /** Users who are already contacts of the signed-in user on the server, synced into the app's directory. */
    private suspend fun contactsOnServer(vararg names: String): List<ApiResult.Success> {
        val users = names.map { account(it) }
        synchronized(StandInBackend) {
            val now = System.currentTimeMillis()
            // Each user goes only into the signed-in user's list, under StandInBackend's lock,
            // with request id req_ plus the user id and the current time.
            users.forEach { StandInBackend.contacts.getOrPut(myId) { mutableListOf() } += StandInBackend.Contact(it.userId!!, "req_${it.userId}", now) }
        }
        // After the sync, waits until every user appears in availableUsers.
        ChatRepository.syncContactsFromErlang(myToken, myId)
        rule.waitUntil(8000) { users.all { u -> ChatRepository.availableUsers.any { it.id == u.userId } } }
        return users
    }

    @Test
    fun theListShowsTheConversations_andOpeningOneShowsItsChat() = runBlocking<Unit> {
        logIn()
        val budi = account("Budi")
        // A message to myId, with id b1, creates the conversation on Home.
        chatClient(budi.token).sendChatMessage(myId, "Halo Ani, sudah sampai?", "b1")
        waitForText("Halo Ani, sudah sampai?")
        rule.onNodeWithText("Halo Ani, sudah sampai?").performClick()
        rule.waitForIdle()
        // The chat route: the tabs and the bottom bar are gone
        rule.onNodeWithTag("main_bottom_nav_bar").assertDoesNotExist()
        rule.onNodeWithText("Obrolan").assertDoesNotExist()
    }

    @Test
    fun loggingOutEndsTheSessionAndShowsLogin() {
        logIn()
        rule.onNodeWithContentDescription("Keluar").performClick()
        rule.onNodeWithTag("login_email").assertExists()
        assertEquals(null, TokenStore(rule.activity).getToken())
    }

    @Test
    fun aContactFoundByNameOpensAChat_andAnInviteFromAnotherUserIsAccepted() = runBlocking<Unit> {
        logIn()
        // Only the first account is kept. The other name also contains budi, so the search returns
        // both.
        val (budi) = contactsOnServer("Budi", "Budiman")
        rule.onNodeWithContentDescription("Aksi Cepat").performClick()
        rule.onNodeWithContentDescription("Tambah Kontak").performClick()
        rule.onNodeWithText("Ketik Nama, Username, atau ID...").performTextInput("budi")
        rule.onNodeWithText("Cari & Undang").performClick()
        // Each user found shows an ID of their own
        val ids = rule.onAllNodes(hasText("ID: ", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .flatMap { row -> row.config[SemanticsProperties.Text].map { it.text }.filter { it.startsWith("ID: ") } }
        // At least two results, each with a different ID.
        assertTrue(ids.toString(), ids.size >= 2 && ids.distinct() == ids)
        // hasText matches the whole text by default, so this picks the row with exactly that name,
        // not the longer one.
        rule.onNode(hasText("Budi") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        // Exactly one conversation now includes the chosen contact.
        val withBudi = ChatRepository.conversations.value.single { budi.userId in it.memberIds }
        rule.onNodeWithText("Obrolan").assertDoesNotExist()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // Back on Home, that conversation's last message is listed.
        waitForText(withBudi.lastMessage)

        val citra = account("Citra")
        val citraSocket = chatClient(citra.token)
        appSocketConnected() // the accept goes out on it
        citraSocket.sendContactInvite(myId, "Citra", "")
        rule.onNodeWithContentDescription("Aksi Cepat").performClick()
        rule.onNodeWithContentDescription("Tambah Kontak").performClick()
        waitForText("Citra")
        // Started undispatched, so collection begins before the accept is clicked.
        val accepted = async(start = CoroutineStart.UNDISPATCHED) { citraSocket.events.filterIsInstance<IncomingEvent.ContactAccept>().first() }
        // Invites that arrive are listed first
        rule.onAllNodesWithContentDescription("Terima")[0].performClick()
        // The accept that reaches the inviter comes from the signed-in user.
        assertEquals(myId, withTimeout(5000) { accepted.await() }.fromUserId)
        // The server then lists the signed-in user as the inviter's only contact.
        assertEquals(listOf(myId), api.fetchContacts(citra.token)!!.contacts.map { it.userId })
        rule.waitForIdle()
        rule.onNodeWithText("Obrolan").assertDoesNotExist()
    }

    private fun callStatus() = rule.onNodeWithTag("call_status").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    private fun appSocketConnected() = rule.waitUntil(5000) { GarleriaWebSocketClient.getInstance().connectionState.value == ConnectionState.CONNECTED }

    @Test
    fun newCallsReachTheContact_connectOnItsAnswer_andAreLoggedOutgoing_andCallingBackReachesItAgain() = runBlocking<Unit> {
        logIn()
        val (eka) = contactsOnServer("Eka")
        val ekaSocket = chatClient(eka.token)
        appSocketConnected()
        // One round per call type: voice first, then video.
        for ((button, type) in listOf("Panggilan Suara" to "voice", "Panggilan Video" to "video")) {
            rule.onNodeWithContentDescription("Aksi Cepat").performClick()
            rule.onNodeWithContentDescription("Panggilan Baru").performClick()
            // The CallOffer that reaches the contact's socket around the button click.
            val offer = ekaSocket.next<IncomingEvent.CallOffer> { rule.onNodeWithContentDescription(button).performClick() }
            assertEquals(myId to type, offer.fromUserId to offer.callType)
            // It rings, past any fixed delay, until Eka answers
            rule.waitUntil(5000) { callStatus() == "Berdering..." }
            // With no answer after 2.5 seconds, the status must still show the same ringing text.
            delay(2500)
            assertEquals("Berdering...", callStatus())
            ekaSocket.sendCallAnswer(offer.callId, "v=0")
            // Once answered, the status becomes a timer between 00:00 and 00:09.
            rule.waitUntil(5000) { callStatus().matches(Regex("00:0\\d")) }
            // Ending the call in the app must send CallEnd to the contact.
            ekaSocket.next<IncomingEvent.CallEnd> { rule.onNodeWithTag("call_end").performClick() }
        }

        rule.onNodeWithText("Panggilan").performClick()
        // Exactly two log entries carry that label, one for each call placed in the loop.
        assertEquals(2, rule.onAllNodes(hasText("Keluar · ", substring = true)).fetchSemanticsNodes().size)
        // The first call-back button; the next assertion ties it to the video call.
        val again = ekaSocket.next<IncomingEvent.CallOffer> { rule.onAllNodesWithContentDescription("Telepon Balik")[0].performClick() }
        assertEquals(myId to "video", again.fromUserId to again.callType)
        // Answered at once: its seconds count from the answer, and so does its record
        ekaSocket.sendCallAnswer(again.callId, "v=0")
        // Taken after the answer is sent. Reaching 00:01 within 2 seconds of it rules out a timer
        // that started at the offer.
        val answeredAt = System.currentTimeMillis()
        rule.waitUntil(5000) { callStatus() == "00:01" }
        assertTrue(System.currentTimeMillis() - answeredAt < 2000)
        ekaSocket.next<IncomingEvent.CallEnd> { rule.onNodeWithTag("call_end").performClick() }
        // The call record's duration also counts one second.
        assertEquals("0m 1s", ChatRepository.callRecords.value.first().durationText)
    }

    @Test
    fun anInviteByIdAcceptedByTheOtherUserTurnsIntoThatContact() = runBlocking<Unit> {
        logIn()
        val hadi = account("Hadi")
        val hadiSocket = chatClient(hadi.token)
        appSocketConnected()
        rule.onNodeWithContentDescription("Aksi Cepat").performClick()
        rule.onNodeWithContentDescription("Tambah Kontak").performClick()
        // Searches by the raw user id.
        rule.onNodeWithText("Ketik Nama, Username, atau ID...").performTextInput(hadi.userId!!)
        rule.onNodeWithText("Cari & Undang").performClick()
        // Clicking the add button must send a ContactInvite to the invitee's socket.
        val invite = hadiSocket.next<IncomingEvent.ContactInvite> { rule.onNodeWithText("Tambah").performClick() }
        // The app's pending request from the signed-in user holds the same request id.
        assertEquals(invite.requestId, ChatRepository.pendingContactRequests.value.single { it.senderId == myId }.requestId)

        // The invitee accepts, quoting that request id.
        hadiSocket.sendContactAccept(myId, "Hadi", "", invite.requestId)
        waitForText("Hadi") // the chat's title
        assertEquals("Hadi", ChatRepository.availableUsers.single { it.id == hadi.userId }.displayName)
        // The pending request is now ACCEPTED.
        assertEquals(ContactRequestStatus.ACCEPTED, ChatRepository.pendingContactRequests.value.single { it.senderId == myId }.status)
    }

    @Test
    fun aBroadcastToThreeContactsReachesTheirThreeSockets() = runBlocking<Unit> {
        logIn()
        val contacts = contactsOnServer("Fajar", "Gita", "Hana")
        // Each contact's socket starts collecting before the broadcast is sent.
        val received = contacts.map { chatClient(it.token) }.map { socket ->
            async(start = CoroutineStart.UNDISPATCHED) { socket.events.filterIsInstance<IncomingEvent.NewMessage>().first() }
        }
        rule.onNodeWithContentDescription("Aksi Cepat").performClick()
        rule.onNodeWithContentDescription("Pesan Siaran").performClick()
        rule.onNodeWithText("Judul Siaran").performTextInput("Promo Lebaran")
        rule.onNodeWithText("Isi Pesan").performTextInput("Diskon 20% hari ini")
        // The contact list inside the broadcast dialog.
        val dialogList = rule.onNode(hasScrollAction() and hasAnyAncestor(isDialog()))
        listOf("Fajar", "Gita", "Hana").map { hasText(it) and hasAnyAncestor(isDialog()) }.forEach {
            // Each name is scrolled into view before it is selected.
            dialogList.performScrollToNode(it)
            rule.onNode(it).performClick()
        }
        rule.onNodeWithText("Kirim Siaran").performClick()
        // Every contact receives the same text, prefixed with the broadcast marker line, each
        // within 5 seconds.
        assertEquals(List(3) { "📢 [Pesan Siaran]\nDiskon 20% hari ini" }, received.map { withTimeout(5000) { it.await() }.text })

        val session = ChatRepository.currentBroadcastSession.value!!
        // Matches nodes inside the card tagged with this session's id.
        val card = hasAnyAncestor(hasTestTag("broadcast_session_${session.id}"))
        dialogList.performScrollToNode(hasTestTag("broadcast_session_${session.id}"))
        // The card must report three recipients, all three delivered.
        rule.waitUntil(8000) { rule.onAllNodes(hasText("👥 3 Penerima (3 tersampaikan)") and card).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Selesai") and card).assertExists()
        // The first stored session has the entered title and COMPLETED status.
        assertEquals("Promo Lebaran" to BroadcastSessionStatus.COMPLETED, ChatRepository.broadcastSessions.value.first().let { it.title to it.status })
    }
}
