/*
 * Immutable packet snapshot with total and remaining amounts and a count; isClaimedByMe defaults
 * to false.
 */
package id.garleria.android.data.model

data class RedPacket(
    val id: String,
    val senderName: String,
    val senderAvatar: String,
    val title: String,
    val greeting: String,
    val totalAmount: Double,
    val remainingAmount: Double,
    val packetCount: Int,
    val isClaimedByMe: Boolean = false
)
