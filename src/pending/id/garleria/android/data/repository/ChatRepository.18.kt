package id.garleria.android.data.repository

import id.garleria.android.data.model.BroadcastMessageSession
import id.garleria.android.data.model.BroadcastRecipient
import id.garleria.android.data.model.BroadcastRecipientStatus
import id.garleria.android.data.model.BroadcastSessionStatus
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.model.User
import id.garleria.android.data.model.WebhookConfig
import id.garleria.android.data.model.WebhookEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object ChatRepository {

    /**
     * With a plain Job, an uncaught failure in one launched coroutine cancels this scope, and
     * every later launch in it then does nothing.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    private val _currentUser = MutableStateFlow<User>(defaultUsers[0])

    // --- Webhooks State ---
    private val _webhooks = MutableStateFlow(
        listOf(
            WebhookConfig(
                id = "wh-1",
                url = "https://hooks.backend.example/api/messages",
                events = setOf(WebhookEventType.MESSAGE_RECEIVED, WebhookEventType.GROUP_UPDATED),
                secret = "YOUR_WEBHOOK_SECRET",
                isActive = true,
                lastDeliveryTimeMs = System.currentTimeMillis() - 600000,
                lastDeliveryStatus = "200 OK (Success)"
            )
        )
    )
    fun testWebhook(id: String): Boolean {
        var testResult = false
        // The update lambda may run more than once under contention, so the flag is only ever set
        // to true, and only when a webhook with this id exists. The entry's time and status are
        // recorded without any request being made.
        _webhooks.update { list ->
            list.map {
                if (it.id == id) {
                    testResult = true
                    it.copy(lastDeliveryTimeMs = System.currentTimeMillis(), lastDeliveryStatus = "200 OK (Ping Sukses)")
                } else it
            }
        }
        return testResult
    }


    // --- Broadcast Message State & Progress Controller ---
    private val _broadcastSessions = MutableStateFlow<List<BroadcastMessageSession>>(emptyList())
    val broadcastSessions: StateFlow<List<BroadcastMessageSession>> = _broadcastSessions.asStateFlow()

    private val _currentBroadcastSession = MutableStateFlow<BroadcastMessageSession?>(null)
    val currentBroadcastSession: StateFlow<BroadcastMessageSession?> = _currentBroadcastSession.asStateFlow()

    private var broadcastJob: Job? = null

    /**
     * Membuat sesi siaran baru untuk para penerima, lalu menjalankan proses pengirimannya di latar belakang.
     */
    fun sendBroadcastMessage(
        title: String,
        messageContent: String,
        recipients: List<User>
    ): String {
        // Two workers must not write to the same current session at once, so the previous one is
        // cancelled first.
        broadcastJob?.cancel() // Cancel ongoing broadcast operation if running

        // The sender is captured now, so switching users later does not change this broadcast.
        val sender = _currentUser.value
        // The id is "bcast_" plus the first 8 hex characters of a random UUID, for example
        // "bcast_3f9a1c2e".
        val sessionId = "bcast_${java.util.UUID.randomUUID().toString().take(8)}"
        // An empty or whitespace-only title falls back to the default label.
        val cleanTitle = title.trim().ifBlank { "Pesan Siaran" }
        val startTime = System.currentTimeMillis()

        // Initialize metadata recipients delivery state arrays
        val initialList = recipients.map { u ->
            val cId = getOrCreateConversationWithUser(u)
            BroadcastRecipient(
                user = u,
                conversationId = cId,
                status = BroadcastRecipientStatus.QUEUED,
                totalProgress = 0.05f,
                stageDescription = "Menunggu antrean pengiriman..."
            )
        }

        val session = BroadcastMessageSession(
            id = sessionId,
            title = cleanTitle,
            messagePreview = messageContent.trim(),
            messageType = MessageType.TEXT,
            recipients = initialList,
            status = BroadcastSessionStatus.IN_PROGRESS,
            createdAtMs = startTime,
            startedAtMs = startTime
        )

        _currentBroadcastSession.value = session

        // Launch the delivery coroutine
        broadcastJob = scope.launch {
            broadcastWorker(initialList, sessionId, sender, messageContent)
        }

        return sessionId
    }

    private fun updateRecipientStatus(
        sessionId: String,
        userId: String,
        status: BroadcastRecipientStatus,
        progress: Float,
        stageDesc: String,
        deliveredAt: Long? = null,
        latencyMs: Long = 0L,
        error: String? = null
    ) {
        // Updates from a worker whose session was replaced or cleared are dropped by the id check.
        _currentBroadcastSession.update { session ->
            if (session == null || session.id != sessionId) return@update session
            val updatedRecipients = session.recipients.map {
                if (it.user.id == userId) {
                    // A null error or delivery time, or zero latency, keeps the earlier value, so
                    // a later stage never erases it.
                    it.copy(
                        status = status,
                        totalProgress = progress,
                        stageDescription = stageDesc,
                        errorMessage = error ?: it.errorMessage,
                        deliveredAt = deliveredAt ?: it.deliveredAt,
                        latencyMs = if (latencyMs > 0L) latencyMs else it.latencyMs
                    )
                } else it
            }
            session.copy(recipients = updatedRecipients)
        }
    }

    fun cancelCurrentBroadcast() {
        broadcastJob?.cancel()
        // Only an IN_PROGRESS session becomes CANCELLED. Queued and sending recipients are marked
        // FAILED, and finished ones keep their status.
        _currentBroadcastSession.update { session ->
            if (session == null || session.status != BroadcastSessionStatus.IN_PROGRESS) return@update session
            val cancelledList = session.recipients.map {
                if (it.status == BroadcastRecipientStatus.QUEUED || it.status == BroadcastRecipientStatus.SENDING) {
                    it.copy(status = BroadcastRecipientStatus.FAILED, stageDescription = "Pengiriman dibatalkan oleh pengguna", errorMessage = "Dibatalkan")
                } else it
            }
            session.copy(
                recipients = cancelledList,
                status = BroadcastSessionStatus.CANCELLED,
                completedAtMs = System.currentTimeMillis()
            )
        }
        // Move to sessions history
        _currentBroadcastSession.value?.let { s ->
            _broadcastSessions.update { list ->
                listOf(s) + list.filter { it.id != s.id }
            }
        }
    }

    /**
     * Any later worker updates for the old session are then ignored.
     */
    fun clearCurrentBroadcastSession() {
        _currentBroadcastSession.value = null
    }

    // --- Call States ---
    data class ActiveCall(
        val contactName: String,
        val contactAvatar: String,
        val type: CallType,
        val statusText: String = "Menghubungkan...",
        val isConnected: Boolean = false,
        val durationSeconds: Int = 0,
        val isMuted: Boolean = false,
        val isSpeakerOn: Boolean = false,
        val isVideoEnabled: Boolean = true
    )

    // Audio Player States keyed by Media Message ID
    data class AudioPlayerState(
        val messageId: String? = null,
        val isPlaying: Boolean = false,
        val progress: Float = 0f,
        val currentPositionMs: Int = 0,
        val durationMs: Int = 15000 // 15 detik
    )

}
