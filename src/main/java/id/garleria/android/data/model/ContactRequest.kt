/*
 * A contact request from a sender, defaulting to pending and timestamped at construction in epoch
 * milliseconds.
 */
package id.garleria.android.data.model

data class ContactRequest(
    val requestId: String,
    val senderId: String,
    val senderName: String,
    val senderAvatar: String,
    val status: ContactRequestStatus = ContactRequestStatus.PENDING,
    val timestamp: Long = System.currentTimeMillis()
)
