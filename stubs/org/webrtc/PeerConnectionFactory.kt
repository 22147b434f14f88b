// Stand-in for the org.webrtc PeerConnectionFactory and the local media classes of Google's WebRTC
// for Android (io.getstream:stream-webrtc-android). The real engine is native code that can't load on
// this JVM, so the run and the tests use these plain classes instead: only the members the project
// calls, with the real signatures. There is no native library to load and no memory to free.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer) = PeerConnection(observer)

    fun dispose() {}

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class MediaConstraints

class AudioSource internal constructor() {
    fun dispose() {}
}

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    private var enabled = true
    fun id() = id
    fun kind() = kind
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
    fun dispose() {}
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")
