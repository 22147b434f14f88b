package id.garleria.android.data.repository

import android.content.Context
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.webrtc.WebRTCAudioManager
import id.garleria.android.data.webrtc.WebRTCManager
import org.webrtc.SessionDescription

/**
 * Applies the caller's offer, then sends back an answer. Any exception is logged and swallowed, so
 * the caller of this function never sees a failure.
 */
internal suspend fun ChatRepository.acceptIncomingCall(ctx: Context, incoming: IncomingCallData) {
        try {
            // The managers are created only when absent and reused on later calls.
            if (webRTCManager == null) {
                webRTCManager = WebRTCManager(ctx).apply { initialize() }
            }
            if (webRTCAudioManager == null) {
                webRTCAudioManager = WebRTCAudioManager(ctx)
            }
            webRTCAudioManager?.start()
            webRTCManager?.createPeerConnection()
            // Forward each local ICE candidate to the caller over the socket
            webRTCManager?.setOnIceCandidate { candidate ->
                GarleriaWebSocketClient.getInstance().sendIceCandidate(incoming.callId, candidate.sdp)
            }
            val remoteOffer = SessionDescription(SessionDescription.Type.OFFER, incoming.sdpOffer)
            // The remote offer must be set before createAnswer, which answers it.
            webRTCManager?.setRemoteDescription(remoteOffer)
            val answerSdp = webRTCManager?.createAnswer()
            // A null answer means nothing is sent back to the caller.
            if (answerSdp != null) {
                GarleriaWebSocketClient.getInstance().sendCallAnswer(incoming.callId, answerSdp.description)
            }
        } catch (e: Exception) {
            android.util.Log.e("ChatRepository", "Error accepting WebRTC call: ${e.message}", e)
        }

}
