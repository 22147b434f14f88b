/*
 * Immutable SIM slot record; isReady defaults to true when omitted.
 */
package id.garleria.android.ui.screens

data class DetectedSimCard(
    val slotIndex: Int,
    val carrierName: String,
    val phoneNumberFormatted: String,
    val isReady: Boolean = true
)
