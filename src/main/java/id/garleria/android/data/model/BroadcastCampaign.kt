package id.garleria.android.data.model

/**
 * A broadcast message campaign destined for multiple target selected contacts/labels.
 */
data class BroadcastCampaign(
    val id: String,
    val title: String,
    val messageText: String,
    val targetTag: String = "Semua Kontak",
    val targetContactCount: Int = 0,
    val sentAt: Long = System.currentTimeMillis(),
    val deliveredCount: Int = 0
)
