/*
 * Drives the shared ChatRepository object against StandInBackend with a real sign-in, chat
 * sockets, Erlang frames and WebRTC, then reads results both from the repository's state flows and
 * from StandInBackend's own collections under its lock. signInToApp repeats the sign-in steps in
 * order: loginWithErlang, then ErlangBackendManager.connectSession, then a wait until both the
 * Erlang link and the shared chat socket are connected. Peers are separate GarleriaWebSocketClient
 * instances or an ErlangDevice, so the test sees what actually crossed the wire. The repository
 * and managers are process-wide, so tearDown closes every connection, switches back to the first
 * default user and clears appContext before the next test.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.erlang.ChatSecurityState
import id.garleria.android.data.erlang.E2EIdentity
import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.erlang.ErlangConnectionState
import id.garleria.android.data.erlang.ErlangDevice
import id.garleria.android.data.erlang.ErlangSession
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.network.ConnectionState
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.GarleriaApiClient.ApiResult
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.network.IncomingEvent
import id.garleria.android.data.network.MomentRequest
import id.garleria.android.data.network.PASSWORD
import id.garleria.android.data.network.next
import id.garleria.android.data.network.signUp
import id.garleria.android.data.webrtc.WebRTCManager
import id.garleria.android.ui.viewmodel.ChatViewModel
import androidx.test.core.app.ApplicationProvider
import id.garleria.backend.StandInBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.SessionDescription

/** The repository's jobs that talk to the server, against the stand-in backend, signed in as the app signs in. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryBackendTest {
    init {
        StandInBackend.start()
    }

    /**
     * ChatRepository is an object, so its state carries over between tests in the same process
     * unless tearDown resets it.
     */
    private val repo = ChatRepository
    private val api = GarleriaApiClient()
    private val sockets = mutableListOf<GarleriaWebSocketClient>()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun tearDown() {
        sockets.forEach { it.disconnect() }
        ErlangBackendManager.disconnect()
        GarleriaWebSocketClient.getInstance().disconnect()
        repo.switchActiveUser(repo.defaultUsers[0])
        repo.appContext = null
    }

    /**
     * Polls every 50 ms for up to 8 seconds by sleeping the thread, so it also works in the test
     * that is not run in a coroutine. Anything the condition waits for must make progress on other
     * threads, because the runBlocking loop is blocked while this polls.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** Signs up and in as the OTP screen does: loginWithErlang, then the Erlang session. */
    private suspend fun signInToApp(account: Pair<String, ApiResult.Success>? = null): ApiResult.Success {
        // Passing an existing account lets a test act for that user before signing in, as the
        // invite test does.
        val (email, me) = account ?: signUp(api)
        // The JID is built from the account's pin in the same form the tests later use for aniJid
        // and budiJid.
        val session = ErlangSession(me.userId!!, "${me.pin}@chatapp.example", email, "Ani", "garleria@127.0.0.1", me.token)
        repo.loginWithErlang(session)
        ErlangBackendManager.connectSession(session, PASSWORD)
        withTimeout(5000) { ErlangBackendManager.connectionState.first { it is ErlangConnectionState.Connected } }
        // The second wait expects the sign-in steps to have connected the shared chat socket as
        // well.
        withTimeout(5000) { GarleriaWebSocketClient.getInstance().connectionState.first { it == ConnectionState.CONNECTED } }
        return me
    }

    private suspend fun chatClient(token: String) = GarleriaWebSocketClient().also {
        sockets += it
        it.connect(token)
        withTimeout(5000) { it.connectionState.first { state -> state == ConnectionState.CONNECTED } }
    }

    @Test
    fun offlineOutboxIsFlushedOverErlangOnReconnect_andThePeersReceiptReactionTypingAndPresenceComeBack() = runBlocking<Unit> {
        repo.initialize(context) // as MainActivity does at start: incoming Erlang messages are shown
        val ani = signInToApp()
        val (_, budi) = signUp(api)
        val aniJid = "${ani.pin}@chatapp.example"
        val budiJid = "${budi.pin}@chatapp.example"
        // Budi writes first over the chat socket: the app files the chat under Budi's id
        chatClient(budi.token).sendChatMessage(ani.userId!!, "Halo Ani", "b1")
        // For a chat started by a peer, the local conversation id is the peer's user id.
        val conv = budi.userId!!
        await("incoming chat") { repo.messagesByConversation.value[conv].orEmpty().any { it.content == "Halo Ani" } }

        // Budi's Erlang device
        val budiDevice = ErlangDevice(budi.token, budiJid)

        // Offline: no socket at all, so nothing leaves until the network is back
        GarleriaWebSocketClient.getInstance().disconnect()
        // With the shared socket closed and the network marked offline, the view model's send can
        // only queue. The message waits in the outbox as SENDING, and the conversation preview
        // shows the outbox marker.
        repo.setNetworkOnline(false)
        ChatViewModel(conv).sendTextMessage("Maaf baru balas")
        // single also asserts that the message was queued exactly once.
        val queued = repo.outboxQueue.value.single { it.content == "Maaf baru balas" }
        assertEquals(MessageStatus.SENDING, repo.messagesByConversation.value[conv]!!.last().status)
        assertTrue(repo.conversations.value.first { it.id == conv }.lastMessage.startsWith("🕒 [Outbox]"))

        repo.setNetworkOnline(true)
        // The chat is Budi's id here; on the wire it is the pair's id, which Budi's side keeps too
        val budiKeys = E2EIdentity()
        // On reconnect the repository starts a key exchange before the chat message is sent. Its
        // frame carries the pair's id and is addressed to Budi's user id.
        val key = budiDevice.receive("KEY_EXCHANGE")
        val wire = key.getString("conversation_id")
        // The id on the wire comes from generate1On1ConversationId(aniJid, budiJid), not from the
        // local id conv.
        assertEquals(repo.generate1On1ConversationId(aniJid, budiJid) to budi.userId, wire to key.getString("to"))
        // Budi builds a session from Ani's public key and answers with his own key as a response.
        // Only after that does the queued message arrive, encrypted.
        budiKeys.establishSession(wire, key.getString("public_key"))
        budiDevice.socket.send(JSONObject(mapOf("type" to "KEY_EXCHANGE", "conversation_id" to wire, "from" to budiJid, "to" to aniJid,
            "public_key" to budiKeys.getLocalPublicKeyBase64(), "is_response" to true)).toString())
        val chat = budiDevice.receive("chat_message")
        // Decryption uses the conversation id, message id, timestamp and body, so all four must
        // match the values the message was encrypted with.
        assertEquals("Maaf baru balas", budiKeys.decrypt(wire, chat.getString("id"), chat.getLong("timestamp"), chat.getString("body")))
        fun mine() = repo.messagesByConversation.value[conv]!!.first { it.id == queued.id }
        // The server's ack makes it SENT and takes it out of the outbox; only Budi's delivery ack makes it DELIVERED
        await("sent") { mine().status == MessageStatus.SENT && repo.outboxQueue.value.none { it.id == queued.id } }
        // After the server ack, waiting another 300 ms and finding the message still SENT shows
        // that the ack alone never upgrades it to DELIVERED.
        Thread.sleep(300)
        assertEquals(MessageStatus.SENT, mine().status)
        budiDevice.socket.send(JSONObject(mapOf("type" to "delivery_ack", "conversation_id" to wire, "message_id" to queued.id, "reader_jid" to budiJid)).toString())
        await("delivered") { mine().status == MessageStatus.DELIVERED }
        // Once the message is delivered, the conversation preview shows the plain text instead of
        // the outbox marker.
        assertEquals("Maaf baru balas", repo.conversations.value.first { it.id == conv }.lastMessage)

        // The read receipt, reaction and typing frames are sent back to back and awaited together,
        // since the test does not fix the order in which they are handled.
        budiDevice.socket.send(JSONObject(mapOf("type" to "read_receipt", "conversation_id" to wire, "message_id" to queued.id, "reader_jid" to budiJid)).toString())
        budiDevice.socket.send(JSONObject(mapOf("type" to "reaction", "to" to aniJid, "conversation_id" to wire, "message_id" to queued.id,
            "emoji" to "🔥", "user_id" to budiJid, "is_added" to true)).toString())
        budiDevice.socket.send(JSONObject(mapOf("type" to "typing", "to" to aniJid, "conversation_id" to wire, "user_id" to budiJid,
            "user_name" to "Budi", "is_typing" to true)).toString())
        await("receipt, reaction, typing") {
            mine().status == MessageStatus.READ && mine().reactions.any { it.emoji == "🔥" && it.userId == budiJid } &&
                repo.conversations.value.first { it.id == conv }.typingUserName == "Budi"
        }
        // Budi's encrypted message shows decrypted; after his key changes, a message waits until the user accepts the key
        val sentAt = System.currentTimeMillis()
        // sentAt goes into both the frame and the encryption, so Ani's side decrypts with the same
        // timestamp Budi used.
        budiDevice.socket.send(JSONObject(mapOf("type" to "chat_message", "id" to "b2", "from" to budiJid, "to" to aniJid, "conversation_id" to wire,
            "encrypted" to true, "timestamp" to sentAt, "body" to budiKeys.encrypt(wire, "b2", sentAt, "Sampai besok"))).toString())
        await("decrypted") { repo.messagesByConversation.value[conv]!!.any { it.content == "Sampai besok" } }
        // A fresh E2EIdentity, established with Ani's original key, gives Budi a different public
        // key for the same conversation id.
        val budiNewKeys = E2EIdentity().apply { establishSession(wire, key.getString("public_key")) }
        budiDevice.socket.send(JSONObject(mapOf("type" to "KEY_EXCHANGE", "conversation_id" to wire, "from" to budiJid, "to" to aniJid,
            "public_key" to budiNewKeys.getLocalPublicKeyBase64(), "is_response" to true)).toString())
        // Security states are keyed by the local conversation id, not the wire id.
        await("key warning") { ErlangBackendManager.securityStates.value[conv] is ChatSecurityState.KeyChangedWarning }
        // This message is sent while the key warning is up. It only reaches Budi after
        // forceAcceptKeyChange, encrypted for the new key, which is why budiNewKeys can decrypt
        // it.
        ChatViewModel(conv).sendTextMessage("Kunci baru")
        ErlangBackendManager.forceAcceptKeyChange(conv, budiNewKeys.getLocalPublicKeyBase64())
        val held = budiDevice.receive("chat_message")
        assertEquals("Kunci baru", budiNewKeys.decrypt(wire, held.getString("id"), held.getLong("timestamp"), held.getString("body")))
        // Close code 1000 is a normal WebSocket closure; the repository is expected to mark Budi
        // offline with the text "Offline".
        budiDevice.socket.close(1000, null)
        await("Budi's presence") { repo.availableUsers.first { it.id == budi.userId }.let { !it.isOnline && it.lastSeenText == "Offline" } }
    }

    @Test
    fun autoReplyAnswersAMatchingCustomerMessageOnTheCustomersSocketOncePerCooldown() = runBlocking<Unit> {
        val ani = signInToApp()
        val (_, budi) = signUp(api)
        val budiSocket = chatClient(budi.token)
        // The rule has two comma-separated keywords and a reply text.
        repo.addAutoReplyRule("harga, tarif", "Harga paket mulai Rp10.000")
        // Budi sends to Ani and waits up to 1.5 seconds for any message back on his own socket;
        // null means no answer came.
        suspend fun answerTo(text: String, id: String) =
            withTimeoutOrNull(1500) { budiSocket.next<IncomingEvent.NewMessage> { budiSocket.sendChatMessage(ani.userId!!, text, id) } }

        // A message without a keyword gets no answer.
        assertNull(answerTo("Selamat pagi", "b0"))
        // The answer arrives on the customer's socket, with the auto-reply prefix in front of the
        // rule's text.
        assertEquals("🤖 [Auto-Reply]:\nHarga paket mulai Rp10.000", answerTo("Berapa harga paket tim?", "b1")!!.text)
        assertNull(answerTo("Tarif ongkirnya?", "b2")) // within the cooldown
        // The refused second message leaves triggerCount at 1.
        assertEquals(1, repo.autoReplyRules.value.first().triggerCount)
        // The stored auto-reply quotes the message that triggered it, b1.
        assertEquals("b1", repo.messagesByConversation.value.values.flatten().single { it.content.startsWith("🤖") }.replyToId)
    }

    @Test
    fun contactInvitesArriveAsPending_acceptedOnesBecomeContactsOnTheServer_rejectedOnesAreDropped() = runBlocking<Unit> {
        val account = signUp(api)
        val ani = account.second
        val (_, budi) = signUp(api)
        val (_, citra) = signUp(api)
        // Budi invites while Ani is away: the server keeps it, and the sign-in's sync brings it
        val budiSocket = chatClient(budi.token)
        budiSocket.sendContactInvite(ani.userId!!, "Budi", "https://cdn.test/budi.png")
        // StandInBackend's lists are read under its lock because its own threads write to them.
        // This waits until the invite sent while Ani was away is stored.
        await("invite kept") { synchronized(StandInBackend) { StandInBackend.invites.any { it.fromId == budi.userId } } }
        // Signing in with the existing account runs the sync that brings the stored invite in.
        signInToApp(account)
        await("synced invite") { repo.pendingContactRequests.value.any { it.senderId == budi.userId } }
        // Citra's arrives live, over the chat socket
        chatClient(citra.token).sendContactInvite(ani.userId!!, "Citra", "")
        await("live invite") { repo.pendingContactRequests.value.any { it.senderId == citra.userId } }
        val (fromBudi, fromCitra) = listOf(budi, citra).map { u -> repo.pendingContactRequests.value.first { it.senderId == u.userId } }

        // Accepting Budi's invite sends him a ContactAccept from Ani, records the contact on the
        // server, adds Budi to availableUsers with his avatar, and writes a system message into
        // the conversation.
        assertEquals(ani.userId, budiSocket.next<IncomingEvent.ContactAccept> { repo.acceptContactInvite(fromBudi) }.fromUserId)
        assertEquals(listOf(budi.userId), api.fetchContacts(ani.token)!!.contacts.map { it.userId })
        assertTrue(repo.availableUsers.any { it.id == budi.userId && it.avatarUrl == "https://cdn.test/budi.png" })
        // getOrCreateConversationWithUser returns the conversation that acceptance already
        // created, which holds only the system message.
        val conv = repo.getOrCreateConversationWithUser(repo.availableUsers.first { it.id == budi.userId })
        assertTrue(repo.messagesByConversation.value[conv]!!.single().content.startsWith("✅ Undangan berteman diterima"))

        // A rejected invite is dropped from the pending list along with the accepted one.
        repo.rejectContactInvite(fromCitra)
        assertFalse(repo.pendingContactRequests.value.any { it.senderId == budi.userId || it.senderId == citra.userId })
    }

    @Test
    fun teamExtensionExpiryAndGoalReachTheServer() {
        // A team with a 7-day duration.
        val conv = repo.createTeam("Tim Rilis", "Rilis v2", 7, emptyList())
        val before = repo.conversations.value.first { it.id == conv }.teamMetadata!!
        // Extending a known team by 3 days succeeds; an unknown id returns false.
        assertTrue(repo.extendTeam(conv, 3))
        assertFalse(repo.extendTeam("conv_tidak_ada"))
        val after = repo.conversations.value.first { it.id == conv }.teamMetadata!!
        // 3 days is 3 × 86,400,000 = 259,200,000 ms added to expiresAt.
        assertEquals(before.expiresAt + 3 * 24 * 3600 * 1000L, after.expiresAt)
        // 7 + 3 gives durationDays 10, after one extension.
        assertEquals(10 to 1, after.durationDays to after.extensionCount)
        fun onServer(key: String) = synchronized(StandInBackend) { StandInBackend.groupMetadata[conv]?.get(key) }
        // The stored value is compared through Number.toLong, so the check holds whatever numeric
        // type the backend keeps.
        await("extension synced") { (onServer("expires_at") as? Number)?.toLong() == after.expiresAt }

        // The goal is trimmed before it is stored and synced.
        assertTrue(repo.updateTeamProjectGoal(conv, "  Rilis v3 "))
        await("goal synced") { onServer("project_goal") == "Rilis v3" }
        // A date one second in the past makes the team expired at once, and that exact timestamp
        // must reach the server.
        val past = System.currentTimeMillis() - 1000
        assertTrue(repo.setTeamExpirationDate(conv, past))
        assertTrue(repo.conversations.value.first { it.id == conv }.teamMetadata!!.isExpired)
        await("expiry synced") { (onServer("expires_at") as? Number)?.toLong() == past }
    }

    @Test
    fun anOutgoingCallOffersAudioToTheCallee_andTheCalleesHangUpEndsAndLogsIt() = runBlocking<Unit> {
        val ani = signInToApp()
        val (_, budi) = signUp(api)
        val budiSocket = chatClient(budi.token)
        // Tests that skip initialize must set appContext themselves before a call.
        repo.appContext = context // as initialize(context) sets it at start
        val offer = budiSocket.next<IncomingEvent.CallOffer> { repo.initiateWebRTCCall(budi.userId!!, "Budi", "", CallType.VOICE) }
        // The offer comes from Ani, is of type "voice", and its SDP holds an audio media line.
        assertEquals(Triple(ani.userId, "voice", true), Triple(offer.fromUserId, offer.callType, offer.sdpOffer.contains("m=audio")))
        assertEquals("Budi", repo.activeCall.value!!.contactName)

        // The callee's hang-up alone must clear activeCall and log the call, newest first.
        budiSocket.sendCallEnd(offer.callId)
        await("hang-up") { repo.activeCall.value == null }
        assertEquals("Budi" to CallType.VOICE, repo.callRecords.value.first().let { it.contactName to it.type })
    }

    @Test
    fun anAcceptedIncomingCallAnswersTheCallersOffer_andADeclinedOneIsRejected() = runBlocking<Unit> {
        val ani = signInToApp()
        val (_, budi) = signUp(api)
        val budiSocket = chatClient(budi.token)
        repo.appContext = context // as initialize(context) sets it at start
        var budiState: PeerConnectionState? = null
        // Budi has his own WebRTCManager; its state callback records the connection state for the
        // check below.
        val budiRtc = WebRTCManager(context).apply { initialize(); setOnConnectionStateChange { budiState = it }; createPeerConnection() }
        budiSocket.sendCallOffer(ani.userId!!, budiRtc.createOffer()!!.description, "video")
        await("ringing") { repo.incomingCall.value != null }
        val ringing = repo.incomingCall.value!!
        assertEquals(Triple(budi.userId, "Budi", CallType.VIDEO), Triple(ringing.callerId, ringing.callerName, ringing.callType))

        // Accepting sends a CallAnswer to Budi, clears the ringing call and makes it the active
        // call.
        val answer = budiSocket.next<IncomingEvent.CallAnswer> { repo.acceptIncomingCall() }
        assertNull(repo.incomingCall.value)
        assertEquals("Budi", repo.activeCall.value!!.contactName)
        // Budi applies Ani's answer; the test expects CONNECTED immediately afterwards.
        budiRtc.setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, answer.sdpAnswer))
        assertEquals(PeerConnectionState.CONNECTED, budiState)
        repo.endCall()
        budiRtc.close()

        // This second offer is only declined, never answered, so a bare SDP string is enough to
        // make it ring.
        budiSocket.sendCallOffer(ani.userId!!, "v=0", "voice")
        await("ringing again") { repo.incomingCall.value != null }
        // Declining sends a CallReject with reason "user_declined" and leaves no active call.
        assertEquals("user_declined", budiSocket.next<IncomingEvent.CallReject> { repo.declineIncomingCall() }.reason)
        assertNull(repo.activeCall.value)
    }

    @Test
    fun momentsAndStoriesReachTheServer_nearbyOnesSyncIn_andLikeCommentRepostReportDeleteWork() = runBlocking<Unit> {
        // addMoment returns a Result, and getOrThrow fails the test if posting did not succeed.
        val mine = repo.addMoment("Kopi sore di Sabang", location = "Jl. Sabang", latitude = -6.18, longitude = 106.82).getOrThrow()
        // A second moment right away is refused with a failed Result.
        assertTrue(repo.addMoment("Lagi").isFailure) // one moment an hour
        repo.addStatusStory("Senja di Kuta", null, 2)
        assertEquals("Senja di Kuta", repo.statusStories.value.first().textCaption)
        fun onServer(list: List<Map<String, Any?>>, key: String, value: String) = synchronized(StandInBackend) { list.any { it[key] == value } }
        await("moment and story on the server") {
            onServer(StandInBackend.moments, "content", "Kopi sore di Sabang") && onServer(StandInBackend.statuses, "caption", "Senja di Kuta")
        }

        // Another author's moment is posted straight to the server near the first one's
        // coordinates, so only the nearby sync can bring it into the repository.
        api.postMoment(MomentRequest("u_sari", "Sari", "", "Bakso enak", null, "Menteng", -6.19, 106.83))
        repo.syncMomentsFromErlang(-6.18, 106.82)
        await("nearby sync") { repo.moments.value.any { it.content == "Bakso enak" } }
        val sari = repo.moments.value.first { it.content == "Bakso enak" }
        repo.toggleLikeMoment(sari.id)
        // The comment is trimmed, so " Mantap " is stored as "Mantap".
        repo.addCommentToMoment(sari.id, " Mantap ")
        val repost = repo.repostMoment(repo.moments.value.first { it.id == sari.id }, "Wajib coba")
        // The first report returns false and the second returns true. After both, the moment shows
        // reportCount 2 and isDownrankedByBeam.
        assertFalse(repo.reportMomentAntiHoax(sari.id))
        assertTrue(repo.reportMomentAntiHoax(sari.id))
        // Deleting removes the user's own moment from the local list.
        repo.deleteMoment(mine.id)

        val after = repo.moments.value.first { it.id == sari.id }
        // Expected: one like, one comment and two reports.
        assertEquals(listOf(1, 1, 2), listOf(after.likesCount, after.comments.size, after.reportCount))
        assertTrue(after.isLikedByMe && after.isDownrankedByBeam && after.comments.single().content == "Mantap")
        assertEquals(Triple(true, sari.id, "Sari"), Triple(repost.isRepost, repost.originalPostId, repost.originalAuthorName))
        assertFalse(repo.moments.value.any { it.id == mine.id })
    }
}
