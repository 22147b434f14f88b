/*
 * Holds an immutable snapshot of one broadcast and its recipients. Every count and the progress
 * are recomputed from the recipients' statuses on each read, so an update means copying the
 * session with a new recipient list.
 */
package id.garleria.android.data.model

/**
 * Represents a multi-recipient broadcast step-by-step sending session
 */
data class BroadcastMessageSession(
    val id: String,
    val title: String = "Pesan Siaran",
    val messageContent: String,
    val messageType: MessageType = MessageType.TEXT,
    val recipients: List<BroadcastRecipient>,
    val status: BroadcastSessionStatus = BroadcastSessionStatus.IDLE,
    val createdAt: Long = System.currentTimeMillis(),
    val startedAt: Long? = null,
    val completedAt: Long? = null
) {
    val totalCount: Int get() = recipients.size

    /**
     * Counts are cumulative: DELIVERED and READ also count as sent, so sent ≥ delivered ≥ read.
     */
    val sentCount: Int get() = recipients.count { 
        it.status == BroadcastRecipientStatus.SENT || 
        it.status == BroadcastRecipientStatus.DELIVERED || 
        it.status == BroadcastRecipientStatus.READ 
    }

    val deliveredCount: Int get() = recipients.count { 
        it.status == BroadcastRecipientStatus.DELIVERED || 
        it.status == BroadcastRecipientStatus.READ 
    }

    val readCount: Int get() = recipients.count { it.status == BroadcastRecipientStatus.READ }

    val failedCount: Int get() = recipients.count { it.status == BroadcastRecipientStatus.FAILED }

    /**
     * Pending, sent and failed split the recipients with no overlap, so they add up to totalCount.
     */
    val pendingCount: Int get() = recipients.count { 
        it.status == BroadcastRecipientStatus.QUEUED || 
        it.status == BroadcastRecipientStatus.SENDING 
    }

    val overallProgress: Float get() {
        if (recipients.isEmpty()) return 0f
        // This is the mean of each recipient's progress. For example, 1.0, 0.5 and 0.0 give 0.5.
        return (recipients.sumOf { it.progress.toDouble() } / recipients.size).toFloat().coerceIn(0f, 1f)
    }

    val formattedDuration: String get() {
        if (startedAt == null) return "0s"
        // A running session has a null completedAt, so its time runs to now.
        val end = completedAt ?: System.currentTimeMillis()
        // Integer division truncates, so 2500 ms shows as "2s".
        val sec = ((end - startedAt) / 1000).coerceAtLeast(0)
        return "${sec}s"
    }
}
