package id.garleria.android.data.repository

import android.content.Context
import android.util.Log

import id.garleria.android.data.model.CallType
import id.garleria.android.data.network.GarleriaWebSocketClient
import id.garleria.android.data.webrtc.WebRTCAudioManager
import id.garleria.android.data.webrtc.WebRTCManager

/**
 * Any failure is logged and swallowed, so callers get no error back.
 */
private suspend fun initiateWebRTCCall(ctx: Context, type: CallType, targetUserId: String) {
    try {
        // Built once and reused; the shared field is set only after initialize succeeds, so a
        // failed initialize leaves it null and the next call retries.
        if (ChatRepository.webRTCManager == null) {
            val wbm = WebRTCManager(ctx)
            wbm.initialize()
            ChatRepository.webRTCManager = wbm
        }
        if (ChatRepository.webRTCAudioManager == null) {
            ChatRepository.webRTCAudioManager = WebRTCAudioManager(ctx)
        }
        ChatRepository.webRTCAudioManager?.start()
        ChatRepository.webRTCManager?.createPeerConnection()
        ChatRepository.webRTCManager?.onIceCandidate = { candidate ->
            GarleriaWebSocketClient.getInstance().sendIceCandidate("call_active", candidate.sdp)
        }
        val sdpOffer = ChatRepository.webRTCManager?.createOffer()
        // With no offer, nothing is sent to targetUserId.
        if (sdpOffer != null) {
            GarleriaWebSocketClient.getInstance().sendCallOffer(targetUserId, sdpOffer.description, if (type == CallType.VIDEO) "video" else "voice")
        }
    } catch (e: Exception) {
        Log.e("ChatRepository", "Error initiating WebRTC call: ${e.message}", e)
    }
}
