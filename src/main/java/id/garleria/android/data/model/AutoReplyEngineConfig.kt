package id.garleria.android.data.model

/**
 * Konfigurasi tambahan untuk perilaku mesin auto-reply.
 */
data class AutoReplyEngineConfig(
    val isEnabled: Boolean = true,
    val cooldownSeconds: Int = 10,
    val includeAutoReplyTag: Boolean = true,
    val simulateTyping: Boolean = true,
    val delayMs: Long = 800L
)
