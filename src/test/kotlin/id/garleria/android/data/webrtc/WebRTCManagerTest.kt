package id.garleria.android.data.webrtc

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class WebRTCManagerTest {
    @Test
    fun offerAnswerAndIceBetweenTwoManagersConnectBoth() = runBlocking {
        // The native engine is not on the run classpath: the org.webrtc stand-in answers instead.
        assertThrows(ClassNotFoundException::class.java) { Class.forName("org.webrtc.NativeLibrary") }
        val ctx = RuntimeEnvironment.getApplication()
        val states = mutableListOf<String>()
        val toCallee = mutableListOf<IceCandidate>()
        val toCaller = mutableListOf<IceCandidate>()
        // As the app joins them: the caller sets its listener as a property, the callee by the setter.
        val caller = WebRTCManager(ctx).apply { initialize(); setOnConnectionStateChange { states += "caller $it" } }
        val callee = WebRTCManager(ctx).apply { initialize(); initLocalAudioTrack(); setOnConnectionStateChange { states += "callee $it" } }
        caller.createPeerConnection()
        caller.onIceCandidate = { toCallee += it }
        val offer = caller.createOffer()!!
        assertTrue(offer.description, offer.description.contains("m=audio"))

        callee.createPeerConnection()
        callee.setOnIceCandidate { toCaller += it }
        callee.setRemoteDescription(SessionDescription(SessionDescription.Type.OFFER, offer.description))
        val answer = callee.createAnswer()!!
        caller.setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, answer.description))
        // Only candidate.sdp travels over the socket; the receiver rebuilds it with mid "0", index 0.
        toCallee.forEach { callee.addIceCandidate(IceCandidate("0", 0, it.sdp)) }
        toCaller.forEach { caller.addIceCandidate(IceCandidate("0", 0, it.sdp)) }

        assertTrue(toCallee.isNotEmpty() && toCaller.isNotEmpty())
        assertEquals(listOf("callee ${PeerConnectionState.CONNECTED}", "caller ${PeerConnectionState.CONNECTED}"), states)
        caller.close()
        callee.close()
    }
}
