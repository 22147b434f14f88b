/*
 * Sets up the media side of a call on the WebRTC and audio managers held in ChatRepository, which
 * both functions create on first use and then reuse. Each path starts audio, opens a new peer
 * connection, hooks up ICE forwarding, and sends an SDP through the GarleriaWebSocketClient
 * singleton. The caller sends an offer, and the callee first sets the received offer as its remote
 * description, then answers it. Any Exception is logged and not rethrown.
 */
package id.garleria.android.data.repository

import android.content.Context
import android.util.Log
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.IncomingCallData
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.webrtc.WebRTCAudioManager
import id.garleria.android.data.webrtc.WebRTCManager
import org.webrtc.SessionDescription

/**
 * The WebRTC media side of ChatRepository's calls: the caller sends an offer, the callee answers one.
 * Both reuse the repository's WebRTC managers and signal over the chat WebSocket.
 */
object WebRtcCallManager {
    suspend fun initiateActiveCall(ctx: Context, type: CallType, targetUserId: String) {
        try {
            if (ChatRepository.webRTCManager == null) {
                // initialize runs before the manager is stored, so if it throws, the field stays
                // null and the next call tries again.
                val wbm = WebRTCManager(ctx)
                wbm.initialize()
                ChatRepository.webRTCManager = wbm
            }
            if (ChatRepository.webRTCAudioManager == null) {
                ChatRepository.webRTCAudioManager = WebRTCAudioManager(ctx)
            }
            ChatRepository.webRTCAudioManager?.start()
            ChatRepository.webRTCManager?.createPeerConnection()
            // The listener is set before createOffer, and candidate gathering starts only once
            // that sets the local description, so no early candidate is missed. These candidates
            // are sent under the fixed id "call_active".
            ChatRepository.webRTCManager?.onIceCandidate = { candidate ->
                GarleriaWebSocketClient.getInstance().sendIceCandidate("call_active", candidate.sdp)
            }
            val sdpOffer = ChatRepository.webRTCManager?.createOffer()
            // createOffer returns null when there is no connection or an SDP step fails, and then
            // nothing is sent. CallType.VIDEO maps to "video" and any other type to "voice".
            if (sdpOffer != null) {
                GarleriaWebSocketClient.getInstance().sendCallOffer(targetUserId, sdpOffer.description, if (type == CallType.VIDEO) "video" else "voice")
            }
        } catch (e: Exception) {
            Log.e("ChatRepository", "Error initiating WebRTC call: ${e.message}", e)
        }
    }

    suspend fun acceptIncomingActiveCall(ctx: Context, incoming: IncomingCallData) {
        try {
            if (ChatRepository.webRTCManager == null) {
                ChatRepository.webRTCManager = WebRTCManager(ctx).apply { initialize() }
            }
            if (ChatRepository.webRTCAudioManager == null) {
                ChatRepository.webRTCAudioManager = WebRTCAudioManager(ctx)
            }
            ChatRepository.webRTCAudioManager?.start()
            ChatRepository.webRTCManager?.createPeerConnection()
            // Forward each local ICE candidate to the caller over the socket
            ChatRepository.webRTCManager?.setOnIceCandidate { candidate ->
                GarleriaWebSocketClient.getInstance().sendIceCandidate(incoming.callId, candidate.sdp)
            }
            val remoteOffer = SessionDescription(SessionDescription.Type.OFFER, incoming.sdpOffer)
            // Order matters: createAnswer answers the remote offer already set, so this suspending
            // step must finish first.
            ChatRepository.webRTCManager?.setRemoteDescription(remoteOffer)
            val answerSdp = ChatRepository.webRTCManager?.createAnswer()
            if (answerSdp != null) {
                GarleriaWebSocketClient.getInstance().sendCallAnswer(incoming.callId, answerSdp.description)
            }
        } catch (e: Exception) {
            android.util.Log.e("ChatRepository", "Error accepting WebRTC call: ${e.message}", e)
        }
    }
}
