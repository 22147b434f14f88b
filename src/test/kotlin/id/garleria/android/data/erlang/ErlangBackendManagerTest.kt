/*
 * Runs ErlangBackendManager against StandInBackend's WebSocket as one user, while ErlangDevice
 * plays the second user. ErlangDevice is a bare OkHttp socket client with its own E2EIdentity. The
 * test follows one conversation: key exchange, an encrypted message each way, then a key change
 * that holds Ani's next message until forceAcceptKeyChange is called. ErlangDevice queues every
 * frame from OkHttp's listener in an unlimited channel. receive throws away frames until one of
 * the wanted type arrives, so frames of one type are read in arrival order.
 */
package id.garleria.android.data.erlang

import id.garleria.android.BuildConfig
import id.garleria.android.data.network.PASSWORD
import id.garleria.android.data.network.signUp
import id.garleria.backend.StandInBackend
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's own device on the stand-in's "Erlang" socket, signed in by token; the frames it gets wait in order. */
class ErlangDevice(token: String, jid: String) {
    /**
     * Unlimited capacity means trySend from the listener thread never fails for lack of room;
     * frames wait until a receive takes them.
     */
    private val frames = Channel<JSONObject>(Channel.UNLIMITED)
    val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url("${BuildConfig.ERLANG_WS_URL}?token=$token").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.trySend(JSONObject(text)) }
        })

    init {
        // The login frame is sent right after the socket is opened; OkHttp queues messages that
        // are sent before the handshake completes.
        socket.send(JSONObject(mapOf("type" to "login_credentials", "jid" to jid, "token" to token)).toString())
    }

    /** The next frame of [type]; frames of other types before it are passed over. */
    suspend fun receive(type: String, timeoutMs: Long = 5000): JSONObject = withTimeout(timeoutMs) {
        // withTimeout limits the whole search, not each frame: skipped frames count against the
        // same timeout.
        var frame = frames.receive()
        // Frames skipped here are gone; a later receive for their type will not see them.
        while (frame.optString("type") != type) frame = frames.receive()
        frame
    }
}

@RunWith(RobolectricTestRunner::class)
class ErlangBackendManagerTest {
    @Test
    fun `two clients exchange keys over the Erlang socket and read each other's messages decrypted`() = runBlocking {
        StandInBackend.start()
        val (emailA, ani) = signUp()
        val (_, budi) = signUp()
        // Each user's address on the socket is built from their pin.
        val aniJid = "${ani.pin}@chatapp.example"
        val budiJid = "${budi.pin}@chatapp.example"
        val atAni = CompletableDeferred<List<String>>()
        // Completes with the first incoming message's sender, body and type; later completions are
        // ignored.
        ErlangBackendManager.registerIncomingMessageListener { from, body, _, _, _, type, _ -> atAni.complete(listOf(from, body, type)) }
        ErlangBackendManager.updateConfig(ErlangNodeConfig())
        ErlangBackendManager.connectSession(ErlangSession(ani.userId!!, aniJid, emailA, "Ani", "garleria@127.0.0.1", ani.token), PASSWORD)
        // Waits on the state flow until Connected, which must report a live server.
        val connected = withTimeout(5000) { ErlangBackendManager.connectionState.first { it is ErlangConnectionState.Connected } }
        assertEquals(true, (connected as ErlangConnectionState.Connected).isLiveServer)

        // Budi's device: a second client on the same socket protocol, with its own identity key
        val budiKeys = E2EIdentity()
        val budiDevice = ErlangDevice(budi.token, budiJid)
        // Waiting for presence confirms Budi's login was handled before Ani sends anything.
        budiDevice.receive("presence")

        // Ani has no session with Budi yet, so sending makes the manager send its key first.
        ErlangBackendManager.sendMessage(budiJid, "Halo Budi", "conv_ab", "m1")
        // Ani keeps the chat as "conv_ab"; on the wire it is the pair's id, the same at Budi's end
        val keyFromAni = budiDevice.receive("KEY_EXCHANGE")
        val wire = keyFromAni.getString("conversation_id")
        // The pair's id is conv_p2p_ followed by both pins sorted and joined with _. For example,
        // pins 222 and 111 give conv_p2p_111_222, the same at both ends whoever starts.
        assertEquals("conv_p2p_" + listOf(ani.pin!!, budi.pin!!).sorted().joinToString("_"), wire)
        val budiView = budiKeys.establishSession(wire, keyFromAni.getString("public_key"))
        // Budi replies with his public key, marked as a response.
        budiDevice.socket.send(JSONObject(mapOf("type" to "KEY_EXCHANGE", "conversation_id" to wire, "from" to budiJid, "to" to aniJid,
            "public_key" to budiKeys.getLocalPublicKeyBase64(), "is_response" to true)).toString())

        // The chat message arrives after Budi's reply; Ani's state for conv_ab must by then be
        // SecureEstablished.
        val chat = budiDevice.receive("chat_message")
        val aniView = ErlangBackendManager.securityStates.value["conv_ab"] as ChatSecurityState.SecureEstablished
        // Both sides must derive the same safety fingerprint.
        assertEquals(budiView.safetyFingerprint, aniView.safetyFingerprint)
        // Budi opens the body using the message id and timestamp it was sealed with.
        assertEquals("Halo Budi", budiKeys.decrypt(wire, chat.getString("id"), chat.getLong("timestamp"), chat.getString("body")))

        val sentAt = System.currentTimeMillis()
        // Sent as an image, so Ani's listener must get "image" as the type along with the
        // decrypted text.
        budiDevice.socket.send(JSONObject(mapOf("type" to "chat_message", "id" to "m2", "from" to budiJid, "to" to aniJid, "conversation_id" to wire,
            "encrypted" to true, "message_type" to "image", "timestamp" to sentAt, "body" to budiKeys.encrypt(wire, "m2", sentAt, "Halo juga, Ani"))).toString())
        assertEquals(listOf(budiJid, "Halo juga, Ani", "image"), withTimeout(5000) { atAni.await() })

        // Budi's key changes: Ani's next message waits until the user accepts it, then goes out under the new key
        val budiNewKeys = E2EIdentity().apply { establishSession(wire, keyFromAni.getString("public_key")) }
        budiDevice.socket.send(JSONObject(mapOf("type" to "KEY_EXCHANGE", "conversation_id" to wire, "from" to budiJid, "to" to aniJid,
            "public_key" to budiNewKeys.getLocalPublicKeyBase64(), "is_response" to true)).toString())
        // A different key that Ani did not ask for must put conv_ab into KeyChangedWarning instead
        // of replacing the key.
        withTimeout(5000) { ErlangBackendManager.securityStates.first { it["conv_ab"] is ChatSecurityState.KeyChangedWarning } }
        ErlangBackendManager.sendMessage(budiJid, "Kunci baru", "conv_ab", "m3")
        ErlangBackendManager.forceAcceptKeyChange("conv_ab", budiNewKeys.getLocalPublicKeyBase64())
        // The held message m3 goes out only after the change is accepted, sealed for the new key.
        val held = budiDevice.receive("chat_message")
        assertEquals("Kunci baru", budiNewKeys.decrypt(wire, "m3", held.getLong("timestamp"), held.getString("body")))
        budiDevice.socket.close(1000, null)
        ErlangBackendManager.disconnect()
    }
}
