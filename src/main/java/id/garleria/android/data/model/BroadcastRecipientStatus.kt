package id.garleria.android.data.model

/**
 * Detailed status of individual recipient's step-based delivery process
 */
enum class BroadcastRecipientStatus(val label: String, val icon: String) {
    QUEUED("Mengantri", "⏳"),
    SENDING("Mengirim...", "🚀"),
    /**
     * SENT, DELIVERED and READ all count toward sentCount in the session.
     */
    SENT("Terkirim", "✓"),
    DELIVERED("Tersampaikan", "✓✓"),
    READ("Dibaca", "👁️"),
    FAILED("Gagal", "⚠️")
}
