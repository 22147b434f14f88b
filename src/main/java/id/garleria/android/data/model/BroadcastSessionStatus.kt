/*
 * Session lifecycle states, each carrying a display label for the UI.
 */
package id.garleria.android.data.model

/**
 * Broadcast session step-by-step status
 */
enum class BroadcastSessionStatus(val label: String) {
    IDLE("Siap"),
    IN_PROGRESS("Sedang Mengirim"),
    COMPLETED("Selesai"),
    CANCELLED("Dibatalkan")
}
