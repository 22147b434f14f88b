// Stand-in for org.webrtc.PeerConnection of Google's WebRTC for Android (io.getstream:stream-webrtc-android),
// whose native engine can't load on this JVM; used by the run and the tests. Plain and only what the
// project calls: the offer and answer are SDP text made from the local tracks, setting a local
// description gathers one host candidate per media section, the state is CONNECTED once both
// descriptions are set, and a disposed connection is CLOSED and refuses further work. Callbacks run
// on the calling thread (the native engine runs them on its signalling thread). ICE servers are
// ignored: there are only host candidates, and no media flows.
package org.webrtc

import kotlin.random.Random

class PeerConnection internal constructor(private val observer: Observer) {
    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState)
    }

    class RTCConfiguration(iceServers: List<*>)

    enum class PeerConnectionState { NEW, CONNECTED, CLOSED }

    private val senders = mutableListOf<Pair<MediaStreamTrack, List<String>>>()
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private val port = Random.nextInt(49152, 65000)
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var state = PeerConnectionState.NEW

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        senders += track to streamIds
        return RtpSender()
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = create(SessionDescription.Type.OFFER, observer)

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) =
        if (remote?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer to answer")
        else create(SessionDescription.Type.ANSWER, observer)

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (!set(observer) { local = sdp }) return
        senders.indices.forEach { mid ->
            this.observer.onIceCandidate(IceCandidate("$mid", mid, "candidate:1 1 udp 2122260223 127.0.0.1 ${port + mid} typ host"))
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        set(observer) { remote = sdp }
    }

    /** Accepted when a remote description is set and it has the candidate's media section. */
    fun addIceCandidate(candidate: IceCandidate): Boolean =
        state != PeerConnectionState.CLOSED && remote?.description?.contains("a=mid:${candidate.sdpMid}\r\n") == true

    fun dispose() {
        state = PeerConnectionState.CLOSED
    }

    private fun create(type: SessionDescription.Type, observer: SdpObserver) {
        if (state == PeerConnectionState.CLOSED) return observer.onCreateFailure("closed")
        val sdp = StringBuilder("v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        senders.forEachIndexed { mid, (track, streamIds) ->
            sdp.append("m=${track.kind()} 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:$mid\r\na=sendrecv\r\n")
            streamIds.forEach { sdp.append("a=msid:$it ${track.id()}\r\n") }
        }
        observer.onCreateSuccess(SessionDescription(type, sdp.toString()))
    }

    private fun set(observer: SdpObserver, apply: () -> Unit): Boolean {
        if (state == PeerConnectionState.CLOSED) {
            observer.onSetFailure("closed")
            return false
        }
        apply()
        observer.onSetSuccess()
        if (local != null && remote != null && state == PeerConnectionState.NEW) {
            state = PeerConnectionState.CONNECTED
            this.observer.onConnectionChange(state)
        }
        return true
    }
}

class RtpSender internal constructor()

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}
