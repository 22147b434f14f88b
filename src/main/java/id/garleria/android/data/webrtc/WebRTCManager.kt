package id.garleria.android.data.webrtc

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume

/**
 * One peer connection for a voice call: the local microphone track, the offer/answer exchange and
 * trickled ICE candidates. The signalling itself (sending SDP and candidates) is left to the caller.
 */
class WebRTCManager(private val context: Context) {
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var onConnectionStateChange: ((PeerConnection.PeerConnectionState) -> Unit)? = null

    /** Called with each local ICE candidate; set either as a property or through [setOnIceCandidate]. */
    var onIceCandidate: ((IceCandidate) -> Unit)? = null

    @JvmName("setOnIceCandidateListener")
    fun setOnIceCandidate(listener: (IceCandidate) -> Unit) {
        onIceCandidate = listener
    }

    fun setOnConnectionStateChange(listener: (PeerConnection.PeerConnectionState) -> Unit) {
        onConnectionStateChange = listener
    }

    // The listeners are read when an event comes, so they may be set before or after createPeerConnection.
    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) { onIceCandidate?.invoke(candidate) }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) { onConnectionStateChange?.invoke(newState) }
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    fun initialize() {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    fun initLocalAudioTrack() {
        val f = factory ?: return
        audioSource = f.createAudioSource(MediaConstraints())
        localAudioTrack = f.createAudioTrack(AUDIO_TRACK_ID, audioSource)
    }

    /** A new connection that sends the local microphone track, made first when it is missing. */
    fun createPeerConnection() {
        if (localAudioTrack == null) initLocalAudioTrack()
        peerConnection = factory?.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)
        localAudioTrack?.let { peerConnection?.addTrack(it, listOf(STREAM_ID)) }
    }

    /** The offer, already set as the local description; null when there is no connection or it fails. */
    suspend fun createOffer(): SessionDescription? = createLocal { pc, obs -> pc.createOffer(obs, MediaConstraints()) }

    /** The answer to the remote offer set before, already set as the local description; null on failure. */
    suspend fun createAnswer(): SessionDescription? = createLocal { pc, obs -> pc.createAnswer(obs, MediaConstraints()) }

    suspend fun setRemoteDescription(sdp: SessionDescription) {
        val pc = peerConnection ?: return
        awaitSdp { pc.setRemoteDescription(it, sdp) }
    }

    fun addIceCandidate(candidate: IceCandidate) {
        peerConnection?.addIceCandidate(candidate)
    }

    fun toggleAudioMute(muted: Boolean) {
        localAudioTrack?.setEnabled(!muted)
    }

    fun close() {
        peerConnection?.dispose()
        peerConnection = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        factory?.dispose()
        factory = null
    }

    private suspend fun createLocal(create: (PeerConnection, SdpObserver) -> Unit): SessionDescription? {
        val pc = peerConnection ?: return null
        val sdp = awaitSdp { create(pc, it) } as? SessionDescription ?: return null
        return sdp.takeIf { awaitSdp { pc.setLocalDescription(it, sdp) } != null }
    }

    // Waits for one SDP step: the created description, Unit once a description is set, null on failure.
    private suspend fun awaitSdp(step: (SdpObserver) -> Unit): Any? = suspendCancellableCoroutine { cont ->
        step(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) = cont.resume(sdp)
            override fun onSetSuccess() = cont.resume(Unit)
            override fun onCreateFailure(error: String?) = cont.resume(null)
            override fun onSetFailure(error: String?) = cont.resume(null)
        })
    }

    private companion object {
        const val AUDIO_TRACK_ID = "garleria_audio"
        const val STREAM_ID = "garleria_stream"
    }
}
