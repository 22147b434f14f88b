/*
 * Drives MainActivity's call UI with the app signed in as a new user, while the other party is
 * Peer: a raw OkHttp WebSocket that sends JSON frames and queues the ones it receives. logIn waits
 * for the app's chat socket, signs up a second account and opens Peer with its token. tearDown
 * closes that socket, ends any call in ChatRepository and restores the repository. One test
 * answers an incoming call and takes it through a second caller, mute, speaker and hang-up. The
 * other checks a decline from each side.
 */
package id.garleria.android.ui.components

import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import id.garleria.android.BuildConfig
import id.garleria.android.MainActivity
import id.garleria.android.data.model.CallType
import id.garleria.android.data.network.ConnectionState
import id.garleria.android.data.network.GarleriaApiClient.ApiResult
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.network.TokenStore
import id.garleria.android.data.network.signUp
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.data.webrtc.WebRTCManager
import id.garleria.android.logInAsNewUser
import id.garleria.android.restoreRepository
import id.garleria.backend.StandInBackend
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.SessionDescription

/** The call UI through MainActivity: the app signed in as one stand-in user, a bare chat socket as the other. */
@RunWith(RobolectricTestRunner::class)
class CallScreensTest {
    init {
        // Started in the constructor, which JUnit runs for each test before the rule launches
        // MainActivity.
        StandInBackend.start()
    }

    /** The other side: the chat socket's wire protocol spoken directly. */
    private class Peer(token: String) : WebSocketListener() {
        /**
         * A blocking queue, because onMessage runs on OkHttp's thread while next() polls from the
         * test thread.
         */
        private val frames = LinkedBlockingQueue<JSONObject>()
        private val socket = OkHttpClient().newWebSocket(Request.Builder().url("${BuildConfig.CHAT_WS_URL}?token=$token").build(), this)

        init {
            // Sent as soon as the socket is created; OkHttp queues it until the connection opens.
            send("type" to "auth", "action" to "bind_session", "token" to token)
        }

        override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }

        fun send(vararg fields: Pair<String, Any>) = socket.send(JSONObject(mapOf(*fields)).toString())

        fun next(type: String): JSONObject {
            while (true) {
                // Each poll waits up to 8 seconds and frames of other types are discarded, so a
                // steady stream of other frames can stretch the total wait.
                val frame = frames.poll(8, TimeUnit.SECONDS) ?: throw AssertionError("no $type")
                if (frame.optString("type") == type) return frame
            }
        }

        fun close() = socket.close(1000, null)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var ani: String
    private lateinit var budi: ApiResult.Success
    private lateinit var peer: Peer

    @Before
    fun logIn() {
        rule.logInAsNewUser()
        ani = TokenStore(rule.activity).getUserId()!!
        rule.waitUntil(5000) { GarleriaWebSocketClient.getInstance().connectionState.value == ConnectionState.CONNECTED }
        budi = runBlocking { signUp() }.second
        peer = Peer(budi.token)
    }

    @After
    fun tearDown() {
        peer.close()
        ChatRepository.endCall()
        restoreRepository()
    }

    private fun shows(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun callStatus() = rule.onNodeWithTag("call_status").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    @Test
    fun `an incoming call is answered with both sides connected, its timer runs, its controls reach the call, hanging up reaches the caller`() = runBlocking<Unit> {
        var budiState: PeerConnectionState? = null
        // A real offer from its own WebRTCManager, so the app's answer can be applied and the
        // connection state observed.
        val budiRtc = WebRTCManager(rule.activity).apply { initialize(); setOnConnectionStateChange { budiState = it }; createPeerConnection() }
        peer.send("type" to "call_offer", "to" to ani, "sdp" to budiRtc.createOffer()!!.description, "call_type" to "voice")
        rule.waitUntil(8000) { shows("incoming_call_accept") }
        rule.onNodeWithText("Budi").assertExists()

        rule.onNodeWithTag("incoming_call_accept").performClick()
        // The answer's SDP arrives nested under data.
        val answer = peer.next("call_answer").getJSONObject("data").getString("sdp")
        budiRtc.setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, answer))
        // Asserted right after setRemoteDescription without waiting, so the state change must
        // already have been delivered.
        assertEquals(PeerConnectionState.CONNECTED, budiState)
        // Zero-padded mm:ss compares correctly as a string; for example, "00:10" >= "00:02". The
        // regex first rules out any non-timer status.
        rule.waitUntil(10_000) { callStatus().matches(Regex("\\d\\d:\\d\\d")) && callStatus() >= "00:02" }

        // Another caller rings and hangs up: only that call ends, not the one in progress
        val citra = Peer(runBlocking { signUp() }.second.token)
        // A bare v=0 body is enough, since this call is never answered.
        citra.send("type" to "call_offer", "to" to ani, "sdp" to "v=0", "call_type" to "voice")
        rule.waitUntil(8000) { shows("incoming_call_accept") }
        // The end frame carries no call id. The ringing card must close while call_overlay stays.
        citra.send("type" to "call_end")
        rule.waitUntil(8000) { !shows("incoming_call_accept") }
        rule.onNodeWithTag("call_overlay").assertExists()
        citra.close()

        rule.onNodeWithTag("call_mute").performClick()
        rule.onNodeWithTag("call_speaker").performClick()
        val audio = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(AudioManager::class.java)!!
        // Both toggles are checked on the platform AudioManager, not in the UI.
        assertTrue(audio.isMicrophoneMute && audio.isSpeakerphoneOn)

        rule.onNodeWithTag("call_end").performClick()
        peer.next("call_end")
        rule.onNodeWithTag("call_overlay").assertDoesNotExist()
        // The first entry of callRecords must name the caller.
        assertEquals("Budi", ChatRepository.callRecords.value.first().contactName)
        budiRtc.close()
    }

    @Test
    fun `a declined call ends at the caller, whichever side declines`() {
        peer.send("type" to "call_offer", "to" to ani, "sdp" to "v=0", "call_type" to "video")
        rule.waitUntil(8000) { shows("incoming_call_decline") }
        rule.onNodeWithTag("incoming_call_decline").performClick()
        // Declining in the app sends call_reject with reason user_declined inside data.
        assertEquals("user_declined", peer.next("call_reject").getJSONObject("data").getString("reason"))
        rule.onNodeWithTag("incoming_call_decline").assertDoesNotExist()

        // As a chat's call button starts it
        ChatRepository.initiateWebRTCCall(budi.userId!!, "Budi", "", CallType.VOICE)
        val offer = peer.next("call_offer")
        rule.waitUntil(5000) { shows("call_overlay") }
        // This time the peer declines, naming the call by the id field of the offer frame it
        // received.
        peer.send("type" to "call_reject", "call_id" to offer.getString("id"), "reason" to "busy")
        rule.waitUntil(5000) { !shows("call_overlay") }
    }
}
