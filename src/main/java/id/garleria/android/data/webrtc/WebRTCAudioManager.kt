/*
 * Puts device audio into a voice-communication setup for a call and restores it afterwards.
 * start() records the current mode, speakerphone and mic-mute states, takes transient audio focus,
 * switches to MODE_IN_COMMUNICATION with the mic unmuted and the speaker off, and listens for
 * headset plug broadcasts. stop() unregisters that listener, writes the recorded states back and
 * releases focus. An AtomicBoolean lets each run once per start/stop pair, while the getters and
 * setters act on AudioManager directly whether or not the manager is started.
 */
package id.garleria.android.data.webrtc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class WebRTCAudioManager(private val context: Context) {
    companion object {
        private const val TAG = "WebRTCAudioManager"
    }

    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Written only by the headset receiver: it is true after a plug event with state 1, and a
     * missing state extra (-1) counts as unplugged.
     */
    private var isHeadsetPlugged: Boolean = false
    private val isStarted = AtomicBoolean(false)

    // Previous states to restore at stop
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    private var previousIsSpeakerphoneOn: Boolean = false
    private var previousIsMicrophoneMute: Boolean = false

    fun start() {
        // getAndSet lets only the first of repeated or concurrent calls proceed; the flag stays
        // true even if a later step throws, so a following stop() still attempts the restore.
        if (isStarted.getAndSet(true)) return

        try {
            // Save original states
            previousAudioMode = audioManager.mode
            previousIsSpeakerphoneOn = audioManager.isSpeakerphoneOn
            previousIsMicrophoneMute = audioManager.isMicrophoneMute

            // Request Audio Focus
            requestAudioFocus()

            // Configure for Voice Call / Communication
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isMicrophoneMute = false
            
            // Speakerphone off by default
            setSpeakerphoneOn(false)

            // Register Headset Plug Receiver
            val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            context.registerReceiver(headsetPlugReceiver, filter)

            Log.i(TAG, "WebRTCAudioManager STARTED successfully (MODE_IN_COMMUNICATION)")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting WebRTCAudioManager: ${e.message}", e)
        }
    }

    fun stop() {
        // Returns unless a start() is outstanding, so calling stop() without start(), or calling
        // it twice, changes nothing.
        if (!isStarted.getAndSet(false)) return

        try {
            // Unregister Headset Plug Receiver
            try {
                // Unregistering throws if start() failed before registering; that exception is
                // swallowed so that the restore below still runs.
                context.unregisterReceiver(headsetPlugReceiver)
            } catch (e: Exception) {
                // Receiver may already be unregistered
            }

            // Restore original states
            audioManager.isSpeakerphoneOn = previousIsSpeakerphoneOn
            audioManager.isMicrophoneMute = previousIsMicrophoneMute
            audioManager.mode = previousAudioMode

            abandonAudioFocus()

            Log.i(TAG, "WebRTCAudioManager STOPPED and restored previous audio mode ($previousAudioMode)")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping WebRTCAudioManager: ${e.message}", e)
        }
    }

    /**
     * Takes effect at once even when the manager is not started; a failure is logged, not thrown.
     */
    fun setSpeakerphoneOn(enabled: Boolean) {
        try {
            audioManager.isSpeakerphoneOn = enabled
            Log.i(TAG, "Speakerphone set to: $enabled")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting speakerphone state: ${e.message}", e)
        }
    }

    /**
     * Returns false if the system query throws, which callers cannot tell apart from speaker off.
     */
    fun isSpeakerphoneOn(): Boolean {
        return try {
            audioManager.isSpeakerphoneOn
        } catch (e: Exception) {
            false
        }
    }

    fun setMicrophoneMute(muted: Boolean) {
        try {
            audioManager.isMicrophoneMute = muted
            Log.i(TAG, "Microphone mute set to: $muted")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting microphone mute state: ${e.message}", e)
        }
    }

    fun isMicrophoneMute(): Boolean {
        return try {
            audioManager.isMicrophoneMute
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Lists output devices only, and returns an empty list if the query throws.
     */
    fun getAvailableAudioDevices(): List<AudioDeviceInfo> {
        return try {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting available audio devices: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Acts only on plug-in: unplugging updates isHeadsetPlugged but does not turn the speaker back
     * on, and while stopped the flag still changes but routing is left alone.
     */
    private val headsetPlugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_HEADSET_PLUG) {
                val state = intent.getIntExtra("state", -1)
                val microphone = intent.getIntExtra("microphone", -1)
                val name = intent.getStringExtra("name")
                isHeadsetPlugged = state == 1
                Log.i(TAG, "Headset Plugged Event: plugged=$isHeadsetPlugged, mic=$microphone, name=$name")
                if (isStarted.get() && isHeadsetPlugged) {
                    // Automatically disable speakerphone when headset is plugged
                    setSpeakerphoneOn(false)
                }
            }
        }
    }

    /**
     * Kept so abandonAudioFocus() releases the same request object that was submitted; it stays
     * null until start() requests focus.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Focus changes are only logged; losing focus does not pause or reroute the call audio.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.i(TAG, "Audio Focus GAINED")
            }
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.w(TAG, "Audio Focus LOST (Transient or Permanent)")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.i(TAG, "Audio Focus DUCKED")
            }
        }
    }

    private fun requestAudioFocus() {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        // Transient focus with delayed gain refused, so the request is decided immediately; the
        // result is logged but not acted on.
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(audioAttributes)
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(audioFocusChangeListener)
            .build()

        val result = audioManager.requestAudioFocus(audioFocusRequest!!)
        Log.i(TAG, "Request Audio Focus result (Oreo+): $result")
    }

    private fun abandonAudioFocus() {
        // Does nothing if focus was never requested.
        audioFocusRequest?.let {
            val result = audioManager.abandonAudioFocusRequest(it)
            Log.i(TAG, "Abandon Audio Focus result (Oreo+): $result")
        }
    }
}
