package id.garleria.android.data.model

/**
 * Konfigurasi endpoint webhook.
 */
data class WebhookConfig(
    val id: String,
    val name: String,
    val endpointUrl: String,
    val triggerEvent: String = "Pesan Masuk (on_message_received)",
    val isEnabled: Boolean = true,
    val lastTriggeredAt: Long? = null,
    val lastStatus: String = "200 OK"
)
