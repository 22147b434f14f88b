// Stand-in for org.webrtc.SessionDescription and org.webrtc.IceCandidate of Google's WebRTC for Android
// (io.getstream:stream-webrtc-android), for the run and the tests on this JVM: the same public fields.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
