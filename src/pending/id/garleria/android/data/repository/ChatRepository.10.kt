package id.garleria.android.data.repository

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import id.garleria.android.R
import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.webrtc.WebRTCAudioManager
import id.garleria.android.data.webrtc.WebRTCManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 9 of 17 of the ChatRepository object. It holds the state flows and
// helpers for pinning, muting, creating and extending groups, starting group calls, audio
// playback and seeking, and call control. Members used here but declared in other parts:
// val defaultUsers: List<User>
// class ActiveCall
// class AudioPlayerState
object ChatRepository {

    /**
     * Plain Job on the Default dispatcher, so the playback and call-timer loops below run off the
     * main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    // --------------------------------------------------------------------------------
    // 1. CURRENT LOGGED-IN USER
    // --------------------------------------------------------------------------------
    private val _currentUser = MutableStateFlow(defaultUsers[0])

    // --------------------------------------------------------------------------------
    // 2. CONVERSATIONS LIST STATE FLOWS
    // --------------------------------------------------------------------------------
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())

    // --------------------------------------------------------------------------------
    // 3. MESSAGES STATE FLOWS (GROUPED BY CONVERSATION ID)
    // --------------------------------------------------------------------------------
    private val _messagesByConversation = MutableStateFlow<Map<String, List<Message>>>(emptyMap())

    // --------------------------------------------------------------------------------
    // 4. CALL HISTORY DATA
    // --------------------------------------------------------------------------------
    private val _callRecords = MutableStateFlow<List<CallRecord>>(emptyList())

    // --------------------------------------------------------------------------------
    // 5. ACTIVE CALL STATE (Real-Time Simulation State Machine)
    // --------------------------------------------------------------------------------
    private val _activeCall = MutableStateFlow<ActiveCall?>(null)
    // --- MEDIA PLAYBACK EXECUTION (MediaPlayer Core) ---
    private var activeMediaPlayer: MediaPlayer? = null

    // --------------------------------------------------------------------------------
    // 6. AUDIO PLAYER SIMULATOR STATE
    // --------------------------------------------------------------------------------
    private val _audioPlayerState = MutableStateFlow(AudioPlayerState())

    // Ongoing coroutine jobs for simulations and playback loops
    private var callTimerJob: Job? = null
    private var audioJob: Job? = null

    private var appContext: Context? = null

    // WebRTC call resources, released in endCall()
    private var webRTCAudioManager: WebRTCAudioManager? = null
    private var webRTCManager: WebRTCManager? = null

    fun togglePinConversation(conversationId: String) {
        // Re-sorts the whole list: pinned first, then newest last message.
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) conv.copy(isPinned = !conv.isPinned) else conv
            }.sortedWith(compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.lastMessageTimestamp })
        }
    }

    /**
     * Unlike pinning, muting leaves the order unchanged.
     */
    fun toggleMuteConversation(conversationId: String) {
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == conversationId) conv.copy(isMuted = !conv.isMuted) else conv
            }
        }
    }

    fun createGroup(groupName: String, selectedUserIds: List<String>): String {
        val active = _currentUser.value
        // Only the first 6 characters of a random UUID are kept, e.g. "conv_group_1a2b3c".
        val groupId = "conv_group_${UUID.randomUUID().toString().take(6)}"
        // distinct() keeps the creator listed once even when also selected; the creator is the
        // only admin.
        val allMemberIds = (selectedUserIds + active.id).distinct()
        val now = System.currentTimeMillis()

        val newGroup = Conversation(
            id = groupId,
            type = ConversationType.GROUP,
            name = groupName,
            avatarUrl = "https://images.unsplash.com/photo-1522071820081-009f0129c71c?w=200",
            lastMessageText = "${active.displayName} membuat grup \"$groupName\"",
            lastMessageTimestamp = now,
            lastMessageType = MessageType.SYSTEM,
            lastMessageStatus = MessageStatus.READ,
            lastMessageSenderId = "system",
            unreadCount = 0,
            adminIds = listOf(active.id),
            memberIds = allMemberIds
        )

        val systemMsg = Message(
            id = "sys_${UUID.randomUUID().toString().take(6)}",
            conversationId = groupId,
            senderId = "system",
            senderName = "Sistem",
            content = "${active.displayName} membuat grup \"$groupName\"",
            type = MessageType.SYSTEM,
            timestamp = now
        )

        // The new group is prepended and the stable sort only orders by pin, so it lands right
        // after pinned conversations.
        _conversations.update { list ->
            (listOf(newGroup) + list).sortedByDescending { it.isPinned }
        }
        // Any existing entry for this id is replaced by the single system message.
        _messagesByConversation.update { map ->
            map + (groupId to listOf(systemMsg))
        }
        return groupId
    }

    fun addGroupMember(groupId: String, newUserId: String) {
        // Adding an existing member is a no-op, and an unknown groupId leaves the list unchanged.
        _conversations.update { list ->
            list.map { conv ->
                if (conv.id == groupId) conv.copy(
                    memberIds = (conv.memberIds + newUserId).distinct()
                ) else conv
            }
        }
    }

    fun initiateGroupWebRTCCall(groupId: String, type: CallType) {
        // An unknown group returns silently without starting a call.
        val activeConv = _conversations.value.find { it.id == groupId } ?: return
        val activeUser = _currentUser.value
        val otherMemberIds = activeConv.memberIds.filter { it != activeUser.id }

        // One shared ActiveCall shows the group name; a separate WebRTC call is then made for each
        // other member.
        startCall(
            contactName = activeConv.name,
            contactAvatar = activeConv.avatarUrl,
            type = type
        )
        otherMemberIds.forEach { peerId ->
            initiateWebRTCCall(peerId, activeConv.name, activeConv.avatarUrl, type)
        }
    }

    /**
     * Toggles the playback state of an audio message.
     */
    fun toggleAudioPlayback(messageId: String, durationSec: Int = 18, mediaUrl: String? = null) {
        val current = _audioPlayerState.value
        // Pause only applies to the message that is currently playing; any other message restarts
        // playback.
        if (current.messageId == messageId && current.isPlaying) {
            // Pause the active audio
            audioJob?.cancel()
            // Pause errors are ignored so the state still flips to paused.
            try {
                (activeMediaPlayer as? MediaPlayer)?.pause()
            } catch (e: Exception) {
                // fallback
            }
            _audioPlayerState.value = current.copy(isPlaying = false)
        } else {
            // Stop any active Job and MediaPlayer
            audioJob?.cancel()
            try {
                (activeMediaPlayer as? MediaPlayer)?.stop()
                (activeMediaPlayer as? MediaPlayer)?.release()
                activeMediaPlayer = null
            } catch (e: Exception) {
                // fallback
            }

            // Durasi awal dari pesan; diganti durasi nyata dari MediaPlayer jika tersedia
            var realDurationMs = durationSec * 1000
            
            // Jika pesan berbeda dengan yang aktif, mulai dari awal (0)
            val startPos = if (current.messageId == messageId) current.currentPositionMs else 0

            // Start MediaPlayer playback
            var playerCreated = false
            if (!mediaUrl.isNullOrEmpty()) {
                try {
                    val mp = MediaPlayer()
                    val localAppContext = appContext
                    when {
                        mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://") -> {
                            mp.setDataSource(mediaUrl)
                        }
                        mediaUrl.startsWith("content://") && localAppContext != null -> {
                            mp.setDataSource(localAppContext, Uri.parse(mediaUrl))
                        }
                        else -> {
                            // If the path is neither an existing file nor resolvable with a
                            // context, no data source is set, prepare() throws, and the catch
                            // falls through to the chime.
                            val file = File(mediaUrl)
                            if (file.exists()) {
                                mp.setDataSource(file.absolutePath)
                            } else if (localAppContext != null) {
                                // Coba urai Uri sebagai nilai fallback akhir
                                mp.setDataSource(localAppContext, Uri.parse(mediaUrl))
                            }
                        }
                    }
                    // prepare() is synchronous, so for a network URL it blocks the calling thread
                    // until the stream is ready.
                    mp.prepare()

                    val actualDur = mp.duration
                    // MediaPlayer reports -1 when the length is unknown, so only a positive value
                    // replaces the message length (durationSec 18 gives 18000 ms).
                    if (actualDur > 0) realDurationMs = actualDur
                    
                    // A saved position outside the real length starts the track from 0 instead of
                    // seeking past the end.
                    if (startPos > 0 && startPos < realDurationMs) {
                        mp.seekTo(startPos)
                    }

                    mp.start()
                    activeMediaPlayer = mp
                    playerCreated = true

                    // Completion resets the position to 0, so the next toggle of this message
                    // starts from the beginning.
                    mp.setOnCompletionListener {
                        _audioPlayerState.value = _audioPlayerState.value.copy(
                            isPlaying = false,
                            progress = 0f,
                            currentPositionMs = 0
                        )
                        activeMediaPlayer?.release()
                        activeMediaPlayer = null
                    }
                } catch (e: Exception) {
                    Log.w("ChatRepository", "MediaPlayer initialization fallback: ${e.message}")
                    playerCreated = false
                }
            }

            // Bunyikan Chime sistem dari raw jika player belum berhasil dibuat
            if (!playerCreated) {
                // The chime path also runs when mediaUrl is null or empty; without appContext
                // playerCreated stays false and the timed simulation below drives progress.
                try {
                    appContext?.let { context ->
                        val mp = MediaPlayer.create(context, R.raw.garleria_ping)
                        mp?.start()
                        activeMediaPlayer = mp
                        playerCreated = true
                        mp?.setOnCompletionListener {
                            _audioPlayerState.value = _audioPlayerState.value.copy(
                                isPlaying = false,
                                progress = 0f,
                                currentPositionMs = 0
                            )
                            activeMediaPlayer?.release()
                            activeMediaPlayer = null
                        }
                    }
                } catch (e: Exception) {
                    // Fallback aman
                }
            }

            // Progress is the resume point over the length, e.g. 9000 of 18000 ms gives 0.5,
            // clamped to 0..1.
            _audioPlayerState.value = AudioPlayerState(
                messageId = messageId,
                isPlaying = true,
                progress = if (realDurationMs > 0) (startPos.toFloat() / realDurationMs.toFloat()).coerceIn(0f, 1f) else 0f,
                currentPositionMs = startPos,
                durationMs = realDurationMs
            )

            // The previous job was cancelled above, so only one progress loop runs at a time.
            audioJob = scope.launch {
                val totalDurMs = realDurationMs
                while (true) {
                    delay(400L) // Update interval of 400ms to sync elegantly with UI progress states

                    if (playerCreated) {
                        val mp = activeMediaPlayer
                        // A paused, completed or released player ends the loop; the completion
                        // listener has already reset the state.
                        if (mp == null || !mp.isPlaying) {
                            break // Stop loop tick synchronizer if player was stopped externally
                        }
                        
                        val currentPos = mp.currentPosition
                        // Progress is measured against the length read at start, so with the chime
                        // fallback it still uses the message's length.
                        _audioPlayerState.value = _audioPlayerState.value.copy(
                            currentPositionMs = currentPos,
                            progress = currentPos.toFloat() / totalDurMs.toFloat()
                        )
                        
                        if (currentPos >= totalDurMs) {
                            _audioPlayerState.value = _audioPlayerState.value.copy(isPlaying = false, progress = 0f, currentPositionMs = 0)
                            break
                        }
                    } else {
                        // Simulasi presisi matematis 1:1 dengan durasi asli pesan
                        val currentPos = _audioPlayerState.value.currentPositionMs
                        // Simulation advances 400 ms per tick: 18000 ms ends on tick 45, about 18
                        // seconds of wall time.
                        val newPos = currentPos + 400

                        if (newPos >= totalDurMs) {
                            _audioPlayerState.value = _audioPlayerState.value.copy(isPlaying = false, progress = 0f, currentPositionMs = 0)
                            break
                        } else {
                            _audioPlayerState.value = _audioPlayerState.value.copy(
                                currentPositionMs = newPos,
                                progress = newPos.toFloat() / totalDurMs.toFloat()
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Seeks and synchronizes physical audio positions within the live player loop.
     */
    fun seekAudio(targetFraction: Float) {
        val current = _audioPlayerState.value
        val clampedFraction = targetFraction.coerceIn(0f, 1f)
        // Target position is a fraction of the known length, e.g. 0.25 of 18000 ms gives 4500 ms.
        val targetMs = (current.durationMs * clampedFraction).toInt()

        try {
            (activeMediaPlayer as? MediaPlayer)?.seekTo(targetMs)
        } catch (e: Exception) {
            // fallback
        }

        // State is updated even with no player, which the simulation loop picks up on its next
        // tick.
        _audioPlayerState.value = current.copy(
            progress = clampedFraction,
            currentPositionMs = targetMs
        )
    }

    // --------------------------------------------------------------------------------
    // CALLS ACTIONS
    // --------------------------------------------------------------------------------

    /**
     * Starts the dialing/ringing/connecting state of a voice or video call.
     */
    fun startCall(contactName: String, contactAvatar: String, type: CallType) {
        // Cancelling first keeps a second call from running two tickers against the same
        // ActiveCall.
        callTimerJob?.cancel()

        _activeCall.value = ActiveCall(
            contactName = contactName,
            contactAvatar = contactAvatar,
            type = type,
            status = "Menghubungkan...",
            isConnected = false,
            durationSeconds = 0
        )

        // Status moves to ringing after 1.8 s and to connected about 4 s after the call starts.
        callTimerJob = scope.launch {
            // Stage 1: Connecting request
            delay(1800L)
            _activeCall.value = _activeCall.value?.copy(status = "Berdering...")

            // Stage 2: Ringing
            delay(2200L)
            _activeCall.value = _activeCall.value?.copy(status = "Terhubung", isConnected = true)

            // Stage 3: Second-by-second durations ticking
            var duration = 0
            while (true) {
                delay(1000L)
                duration++
                val current = _activeCall.value
                // Ticking stops once the call is cleared or its status no longer matches the exact
                // string set above.
                if (current != null && current.status == "Terhubung") {
                    _activeCall.value = current.copy(durationSeconds = duration)
                } else {
                    break
                }
            }
        }
    }

    fun toggleCallMute() {
        // With no active call the state stays null, but newMute is true and is still passed to
        // both WebRTC managers.
        val newMute = !(_activeCall.value?.isMuted ?: false)
        _activeCall.update { it?.copy(isMuted = newMute) }
        
        // Flip the local capture track and the microphone
        webRTCManager?.toggleAudioMute(newMute)
        webRTCAudioManager?.setMicrophoneMute(newMute)
    }

    fun toggleCallSpeaker() {
        val newSpeaker = !(_activeCall.value?.isSpeakerOn ?: false)
        _activeCall.update { it?.copy(isSpeakerOn = newSpeaker) }
        
        // Swap OS physical output speaker state flags
        webRTCAudioManager?.setSpeakerphoneOn(newSpeaker)
    }

    fun toggleCallVideo() {
        // Only the state flag flips here; no WebRTC track is changed.
        _activeCall.update { it?.copy(isVideoEnabled = !it.isVideoEnabled) }
    }

    fun endCall() {
        // The record is built before the timer is cancelled, so it holds the last ticked duration.
        val current = _activeCall.value
        if (current != null) {
            // Log the call record into history
            val record = CallRecord(
                id = "call_${UUID.randomUUID().toString().take(6)}",
                contactName = current.contactName,
                contactAvatar = current.contactAvatar,
                type = current.type,
                isOutgoing = false,
                isMissed = false,
                timestamp = System.currentTimeMillis(),
                durationText = if (current.isConnected) {
                    "${current.durationSeconds / 60}m ${current.durationSeconds % 60}s"
                } else {
                    "Dibatalkan"
                }
            )
            // Newest record goes first in the history list.
            _callRecords.update { listOf(record) + it }
        }

        callTimerJob?.cancel()
        _activeCall.value = null

        // Cleanup WebRTC peer connection resources
        try {
            // Each reference is cleared only after its own release call returns; an exception
            // skips the remaining steps and is logged.
            webRTCAudioManager?.stop()
            webRTCAudioManager = null
            webRTCManager?.close()
            webRTCManager = null
        } catch (e: Exception) {
            Log.e("ChatRepository", "Error releasing WebRTC resources on endCall: ${e.message}", e)
        }
    }
}
