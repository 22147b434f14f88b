/*
 * Immutable record of an incoming call: caller details, call type and SDP offer.
 */
package id.garleria.android.data.model

/**
 * The timestamp defaults to wall-clock milliseconds at construction.
 */
data class IncomingCallData(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val callerAvatar: String,
    val callType: CallType,
    val sdpOffer: String,
    val timestamp: Long = System.currentTimeMillis()
)
