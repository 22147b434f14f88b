/*
 * Exercises the chat screen through MainActivity against StandInBackend, with the other user on a
 * separate GarleriaWebSocketClient. Each test first calls openChatWithPeer. It logs the app in,
 * signs up a peer and connects its socket, records every text the peer receives in atPeer, has the
 * peer write first, and opens that chat from Home. send() types and submits through the screen,
 * then waits for the text in a list; bubble() and menuOf() find a message and use its long-press
 * menu. tearDown disconnects both sockets, switches the data saver off and restores
 * ChatRepository.
 */
package id.garleria.android.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import id.garleria.android.MainActivity
import id.garleria.android.data.erlang.E2EIdentity
import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.erlang.ErlangConnectionState
import id.garleria.android.data.erlang.ErlangDevice
import id.garleria.android.data.network.ConnectionState
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.network.IncomingEvent
import id.garleria.android.data.network.signUp
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.logInAsNewUser
import id.garleria.android.restoreRepository
import id.garleria.backend.StandInBackend
import id.garleria.backend.StandInSocket
import java.io.File
import okhttp3.mockwebserver.MockResponse
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The chat screen's jobs through MainActivity, signed in against the stand-in backend with a peer on its own socket. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatDetailScreenTest {
    init {
        // Started in the constructor, before the rule launches MainActivity.
        StandInBackend.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A client instance of its own, apart from the app's GarleriaWebSocketClient.getInstance().
     */
    private val peer = GarleriaWebSocketClient()
    // The texts that reach the peer's socket
    private val atPeer = CopyOnWriteArrayList<String>()

    @After
    fun tearDown() {
        peer.disconnect()
        // One test turns the data saver on; ChatRepository is a shared object, so it is reset here
        // for later tests.
        ChatRepository.toggleExtremeDataSaver(false)
        GarleriaWebSocketClient.getInstance().disconnect()
        restoreRepository()
    }

    // Shown in a list (Home's or the chat's), not just typed into a field
    private fun waitForText(text: String) =
        rule.waitUntil(8000) { rule.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty() }

    // The app's own coroutines resume on the main looper, which only runs while the test idles
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(8000) { rule.waitForIdle(); condition() }

    /** Logs in, lets a new peer write first, and opens that chat from Home; returns the peer. */
    private fun openChatWithPeer() = runBlocking {
        rule.logInAsNewUser()
        val (_, budi) = signUp()
        peer.connect(budi.token)
        // Waits up to 5 seconds for the first CONNECTED value of the peer's state flow.
        withTimeout(5000) { peer.connectionState.first { it == ConnectionState.CONNECTED } }
        // Collected on Dispatchers.IO rather than in runBlocking, so the collector keeps filling
        // atPeer after openChatWithPeer returns.
        CoroutineScope(Dispatchers.IO).launch { peer.events.filterIsInstance<IncomingEvent.NewMessage>().collect { atPeer += it.text } }
        delay(300) // the client's bind frame follows CONNECTED
        // The peer writes first, with message id b1, so the conversation appears on Home and can
        // be opened by its text.
        peer.sendChatMessage(ChatRepository.currentUser.value.id, "Halo dari Budi", "b1")
        waitForText("Halo dari Budi")
        rule.onNodeWithText("Halo dari Budi").performClick()
        rule.waitForIdle()
        budi
    }

    private fun send(text: String) {
        // Replacing rather than appending clears any text left in the input.
        rule.onNodeWithTag("chat_input").performTextReplacement(text)
        rule.onNodeWithContentDescription("Kirim").performClick()
        // Waits until the text shows in a list, so a match in the input field alone does not
        // count.
        waitForText(text)
    }

    // The message itself, not a quote of it
    private fun bubble(text: String): SemanticsNodeInteraction =
        rule.onNode(hasText(text) and !hasTestTag("reply_quote") and !hasAnyAncestor(hasTestTag("reply_quote")))

    private fun menuOf(text: String, item: String) {
        // A long press opens the message's menu, and the item is then clicked by its visible text.
        bubble(text).performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun theChatGoesBothWaysEncryptedOverOneErlangSocket_eachMessageOnce_andOneSentWhileTheSocketsAreDownArrivesAfterReconnect() = runBlocking<Unit> {
        val budi = openChatWithPeer()
        val ani = ChatRepository.currentUser.value.id
        // The peer's address on the Erlang side is its pin at the chatapp.example domain.
        val budiJid = "${budi.pin}@chatapp.example"
        val budiDevice = ErlangDevice(budi.token, budiJid)

        // The app's first message to this peer brings a KEY_EXCHANGE frame to the peer's Erlang
        // device, awaited for up to 10 seconds.
        send("Pesan rahasia")
        val key = budiDevice.receive("KEY_EXCHANGE", 10_000)
        // The conversation_id from that frame keys the session on both sides and is passed with
        // every encrypt and decrypt.
        val wire = key.getString("conversation_id")
        val budiKeys = E2EIdentity().apply { establishSession(wire, key.getString("public_key")) }
        // The peer answers with its own public key and is_response set to true.
        budiDevice.socket.send(JSONObject(mapOf("type" to "KEY_EXCHANGE", "conversation_id" to wire, "from" to budiJid, "to" to "$ani@chatapp.example",
            "public_key" to budiKeys.getLocalPublicKeyBase64(), "is_response" to true)).toString())
        // Decrypting needs the message id and timestamp as well as the body, the same values the
        // encrypt call below passes in.
        suspend fun budiReads() = budiDevice.receive("chat_message", 10_000).let { budiKeys.decrypt(wire, it.getString("id"), it.getLong("timestamp"), it.getString("body")) }
        assertEquals("Pesan rahasia", budiReads())
        // Exactly one Erlang socket is open for the app's user.
        assertEquals(1, StandInSocket.erlangSockets(ani))

        // Budi answers with one id on both sockets: it shows once
        val at = System.currentTimeMillis()
        // The reply goes out encrypted on the Erlang socket, and again as plain text on the chat
        // socket, under the same id b2.
        budiDevice.socket.send(JSONObject(mapOf("type" to "chat_message", "id" to "b2", "from" to budiJid, "to" to ani, "conversation_id" to wire,
            "encrypted" to true, "timestamp" to at, "body" to budiKeys.encrypt(wire, "b2", at, "Balasan rahasia"))).toString())
        peer.sendChatMessage(ani, "Balasan rahasia", "b2")
        waitForText("Balasan rahasia")
        // The pause and idle give a second copy time to render before the nodes are counted.
        delay(500)
        rule.waitForIdle()
        assertEquals(1, rule.onAllNodes(hasText("Balasan rahasia") and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().size)
        peer.sendTyping(ani)
        // A typing frame on the chat socket must mark the conversation that includes the peer as
        // typing.
        waitFor { ChatRepository.conversations.value.any { it.isTyping && budi.userId in it.memberIds } }

        // The server drops the app's sockets; a message sent meanwhile reaches Budi once they are back
        StandInSocket.drop(ani)
        // The next send waits until the Erlang state is no longer Connected, so the message is
        // sent while disconnected.
        waitFor { ErlangBackendManager.connectionState.value !is ErlangConnectionState.Connected }
        send("Saat terputus")
        // budiReads waits up to 10 seconds, which covers the reconnect.
        assertEquals("Saat terputus", budiReads())
        budiDevice.socket.close(1000, null)
    }

    @Test
    fun twoMessagesShowWithTheirStatusAndReachThePeer_aReplyQuotesOne_andTappingTheQuoteJumpsBackToIt() {
        openChatWithPeer()
        send("Pesan satu")
        send("Pesan dua")
        // Both texts must reach the peer's chat socket.
        waitFor { atPeer.containsAll(listOf("Pesan satu", "Pesan dua")) }
        // Waits until ">>" is shown exactly twice.
        rule.waitUntil(8000) { rule.onAllNodes(hasText(">>")).fetchSemanticsNodes().size == 2 }

        // Enough of the peer's messages to push the first one out of sight
        repeat(12) { peer.sendChatMessage(ChatRepository.currentUser.value.id, "Pengisi $it", "f$it") }
        waitForText("Pengisi 11")
        val list = rule.onNode(hasScrollAction())
        // Scrolls back so the first message can be long-pressed.
        list.performScrollToNode(hasText("Pesan satu"))
        menuOf("Pesan satu", "Balas")
        // The reply header names the app's own user, since the quoted message is its own.
        rule.onNodeWithText("Membalas ${ChatRepository.currentUser.value.displayName}").assertExists()
        send("Balasan untuk satu")
        // Scrolling to the new reply moves the quoted message out of view.
        list.performScrollToNode(hasText("Balasan untuk satu"))
        bubble("Pesan satu").assertIsNotDisplayed()

        // Only the quote shown inside the list matches.
        rule.onNode(hasTestTag("reply_quote") and hasAnyAncestor(hasScrollAction())).performClick()
        rule.waitForIdle()
        // Tapping the quote must scroll the original back into view.
        bubble("Pesan satu").assertIsDisplayed()
    }

    @Test
    fun aMessageIsReactedTo_editedAndDeletedForEveryone() {
        openChatWithPeer()
        send("Rapat jam tiga")
        menuOf("Rapat jam tiga", "👍")
        // Reacting once shows the emoji with a count of 1.
        rule.onNodeWithText("👍 1").assertExists()

        menuOf("Rapat jam tiga", "Lainnya")
        // After Edit, send() submits the new text. It must replace the old one and show the edited
        // label.
        rule.onNodeWithText("Edit").performClick()
        send("Rapat jam empat")
        rule.onNodeWithText("diedit").assertExists()
        rule.onNodeWithText("Rapat jam tiga").assertDoesNotExist()

        menuOf("Rapat jam empat", "Lainnya")
        // Deleting for everyone leaves a placeholder text where the message was.
        rule.onNodeWithText("Hapus untuk Semua").performClick()
        rule.onNodeWithText("Pesan ini telah dihapus").assertExists()
        rule.onNodeWithText("Rapat jam empat").assertDoesNotExist()
    }

    @Test
    fun searchFindsAWordAmongTheMessages_andAnEmptyMessageIsNotSent() {
        openChatWithPeer()
        send("Makan siang di warung")
        send("Besok libur")
        // Counts messages across all conversations.
        val count = ChatRepository.messagesByConversation.value.values.sumOf { it.size }
        // Spaces only: sending this must not add a message.
        rule.onNodeWithTag("chat_input").performTextReplacement("   ")
        rule.onNodeWithContentDescription("Kirim").performClick()
        rule.waitForIdle()
        assertEquals(count, ChatRepository.messagesByConversation.value.values.sumOf { it.size })

        rule.onNodeWithContentDescription("Menu Lainnya").performClick()
        rule.onNodeWithText("Cari Pesan").performClick()
        rule.onNodeWithTag("chat_search_field").performTextInput("warung")
        // The search counter reads match/total: 1/1 for a present word, 0/0 for an absent one.
        rule.onNodeWithText("1/1").assertExists()
        rule.onNodeWithTag("chat_search_field").performTextReplacement("tidak ada")
        rule.onNodeWithText("0/0").assertExists()
    }

    @Test
    fun aBranchCreatedFromAMessageIsListedWithThatMessage() {
        openChatWithPeer()
        send("Siapkan desain logo")
        // Creates a branch from the message through its menu.
        menuOf("Siapkan desain logo", "Branch Tugas")
        rule.onNodeWithText("Judul branch").performTextInput("Desain logo")
        rule.onNodeWithText("Buat").performClick()
        // Waits for the creation dialog, found by its title, to close.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Buat Branch Tugas")).fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithContentDescription("Menu Lainnya").performClick()
        rule.onNodeWithText("Branch Tugas").performClick()
        waitForText("Desain logo")
        // The branch row reports one message.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("1 pesan")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Desain logo").performClick()
        // Each message in the branch is listed as a bullet with the sender's display name.
        waitForText("• ${ChatRepository.currentUser.value.displayName}: Siapkan desain logo")
    }

    @Test
    fun aPhotoPickedThroughThePickerIsUploadedCompressedAndSent() {
        openChatWithPeer()
        val picked = File(rule.activity.cacheDir, "kucing.png")
        // Seeded, so every run draws the same pixels.
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        // Red follows x, green follows y and blue is random noise, which keeps the PNG large.
        for (x in 0 until 320) for (y in 0 until 240) bitmap.setPixel(x, y, android.graphics.Color.rgb(x % 256, y, random.nextInt(256)))
        picked.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        rule.onNodeWithTag("chat_input").performTextInput("Kucing lucu")
        rule.onNodeWithContentDescription("Lampirkan").performClick()
        rule.onNodeWithText("Foto").performClick()
        val activity = shadowOf(rule.activity)
        // The intent the app started for the picker is answered through Robolectric, with
        // RESULT_OK and the file's Uri.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        waitForText("Kucing lucu")
        waitFor { "Kucing lucu" in atPeer }
        val sent = ChatRepository.messagesByConversation.value.values.flatten().single { it.content == "Kucing lucu" }
        // The media key is the path segment after /media/, up to the next slash. It is read while
        // holding StandInBackend's lock.
        val stored = synchronized(StandInBackend) { StandInBackend.media[sent.mediaUrl!!.split("/media/")[1].substringBefore('/')]!! }
        // The upload must be JPEG, keep the 320-pixel width and end up smaller than the picked
        // PNG.
        assertEquals("image/jpeg", stored.mimeType)
        assertEquals(320, BitmapFactory.decodeByteArray(stored.bytes, 0, stored.bytes.size).width)
        assertTrue(stored.bytes.size < picked.length())
    }

    @Test
    fun withTheDataSaverOnAPhotoLoadsOnlyWhenTapped() {
        var fetched = 0
        // Counts fetches of this one path and returns null for any other path.
        StandInBackend.addHandler { req -> if (req.path == "/media/pasar.png") MockResponse().setBody("png").also { fetched++ } else null }
        // Switched on before the chat opens.
        ChatRepository.toggleExtremeDataSaver(true)
        openChatWithPeer()
        // An image message whose URL points at the counted path.
        peer.sendChatMessage(ChatRepository.currentUser.value.id, "Foto pasar", "p1", "image", "${StandInBackend.baseUrl}/media/pasar.png")
        waitForText("Foto pasar")
        // Gives any automatic load time to happen before asserting that none did.
        Thread.sleep(500)
        rule.waitForIdle()
        assertEquals(0, fetched)
        rule.onNodeWithText("Ketuk untuk memuat foto").performClick()
        // The tap must fetch the photo exactly once.
        waitFor { fetched == 1 }
    }
}
