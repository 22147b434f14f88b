/*
 * Opens GarleriaWebSocketClient sessions to StandInBackend for newly signed-up users and checks
 * what the server relays between them, including after reconnects. online creates a client,
 * records it for teardown, connects it with the user's token and suspends until the state reads
 * CONNECTED, so every send happens on a live socket. tearDown disconnects every client the test
 * opened.
 */
package id.garleria.android.data.network

import id.garleria.backend.StandInBackend
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarleriaWebSocketClientTest {
    init {
        StandInBackend.start()
    }

    private val api = GarleriaApiClient()
    /**
     * Each client is collected here as it is created, so tearDown reaches all of them even when a
     * test fails partway.
     */
    private val clients = mutableListOf<GarleriaWebSocketClient>()

    @After
    fun tearDown() = clients.forEach { it.disconnect() }

    private suspend fun online(token: String) = GarleriaWebSocketClient().also {
        clients += it
        it.connect(token)
        withTimeout(5000) { it.connectionState.first { state -> state == ConnectionState.CONNECTED } }
    }

    @Test
    fun `a chat message is relayed to the recipient, filed under its sender, once after a reconnect`() = runBlocking {
        // List(2) calls signUp twice and yields two distinct accounts.
        val (ani, budi) = List(2) { signUp(api).second }
        val (aniSocket, budiSocket) = listOf(ani, budi).map { online(it.token) }

        // next subscribes Budi's socket before Ani sends, so the relayed message cannot slip past.
        val got = budiSocket.next<IncomingEvent.NewMessage> {
            aniSocket.sendChatMessage(budi.userId!!, "Lihat foto ini", "m1", "image", "https://cdn.test/a.jpg")
        }
        // The expected event carries Ani's id both first and last, which is how the message is
        // filed under its sender.
        assertEquals(IncomingEvent.NewMessage(ani.userId!!, "m1", "Lihat foto ini", "image", "https://cdn.test/a.jpg", "", ani.userId), got)

        // receivedOnce collects every NewMessage text that arrives on Budi's socket. It waits for
        // the first one, then keeps listening for one more second so that a duplicate from a
        // second live socket would also be caught before the list is checked.
        suspend fun receivedOnce(text: String, id: String) {
            withTimeout(5000) { budiSocket.connectionState.first { it == ConnectionState.CONNECTED } }
            val received = mutableListOf<String>()
            // Subscribing undispatched, before the send, means nothing relayed is missed.
            val collecting = launch(start = CoroutineStart.UNDISPATCHED) {
                budiSocket.events.filterIsInstance<IncomingEvent.NewMessage>().collect { received += it.text }
            }
            aniSocket.sendChatMessage(budi.userId!!, text, id, "text")
            withTimeout(5000) { while (received.isEmpty()) delay(50) }
            // This one-second window is what exposes a duplicate delivery.
            delay(1000)
            collecting.cancel()
            assertEquals(listOf(text), received)
        }
        // Connecting again (login does so twice) leaves one live socket: the next message comes once
        budiSocket.connect(budi.token)
        // Gives a second connection time to open, so that a duplicate socket, if one were left,
        // would be live when the message is sent.
        delay(1000)
        receivedOnce("Sekali saja", "m2")
        // So does signing out and in again at once: the closed socket schedules no reconnect of its own
        budiSocket.disconnect()
        // A connect right after disconnect; the 2.5-second wait lets any reconnect that the closed
        // socket had scheduled run before the message is checked.
        budiSocket.connect(budi.token)
        delay(2500)
        receivedOnce("Sekali lagi", "m3")
    }

    @Test
    fun `a contact invite waits as pending until accepted, then both are contacts`() = runBlocking {
        val (ani, budi) = List(2) { signUp(api).second }
        val (aniSocket, budiSocket) = listOf(ani, budi).map { online(it.token) }

        val invite = budiSocket.next<IncomingEvent.ContactInvite> { aniSocket.sendContactInvite(budi.userId!!, "Ani", "https://cdn.test/ani.png") }
        assertEquals(ani.userId, invite.fromUserId)
        // The server's pending list must hold the same request id that the invite event carried.
        assertEquals(listOf(invite.requestId to ani.userId), api.fetchPendingContacts(budi.token)!!.pending.map { it.requestId to it.fromUserId })

        // Budi accepts with that request id, and Ani's socket must receive the ContactAccept.
        aniSocket.next<IncomingEvent.ContactAccept> { budiSocket.sendContactAccept(ani.userId!!, "Budi", "", invite.requestId) }
        assertEquals(listOf(budi.userId), api.fetchContacts(ani.token)!!.contacts.map { it.userId })
        // Budi's contact entry for Ani keeps the avatar URL that Ani sent with the invite.
        assertEquals(listOf("https://cdn.test/ani.png"), api.fetchContacts(budi.token)!!.contacts.map { it.avatar })
        // After acceptance, no invite is left pending for Budi.
        assertEquals(0, api.fetchPendingContacts(budi.token)!!.count)
    }
}
