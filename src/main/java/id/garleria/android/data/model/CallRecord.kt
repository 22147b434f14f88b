package id.garleria.android.data.model

/**
 * durationText is display text, not derived from timestamp; omitted, it reads the fixed default.
 * contactId is the user called (or who called), so a call back reaches the same contact.
 */
data class CallRecord(
    val id: String,
    val contactName: String,
    val contactAvatar: String,
    val type: CallType,
    val isIncoming: Boolean,
    val isMissed: Boolean,
    val timestamp: Long,
    val durationText: String = "2m 45s",
    val contactId: String = ""
)
