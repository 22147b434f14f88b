package id.garleria.android.data.model

/**
 * Represents an individual recipient's broadcast delivery progress metadata
 */
data class BroadcastRecipient(
    val user: User,
    val conversationId: String = "",
    val status: BroadcastRecipientStatus = BroadcastRecipientStatus.QUEUED,
    val progress: Float = 0f,
    val stageDescription: String = "Menunggu antrean...",
    val errorMessage: String? = null,
    val deliveredAt: Long? = null,
    val latencyMs: Long = 0L
)
