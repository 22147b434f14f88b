/*
 * Keeps one current masking alias and publishes it through a StateFlow, so collectors see each
 * replacement. It starts with a default alias that expires 24 hours (86,400,000 ms) after the
 * object first loads. createSessionAlias swaps in a fresh alias, and revokeAlias clears it to
 * null.
 */
package id.garleria.android.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

object IdentityMaskingManager {

    data class SessionAlias(
        val aliasId: String,
        val aliasName: String,
        val virtualIdCode: String,
        val expiresAtTimestamp: Long,
        val isActive: Boolean
    )

    private val _activeAlias = MutableStateFlow<SessionAlias?>(
        SessionAlias(
            aliasId = "alias_default",
            aliasName = "Crypto-Agent #8821",
            virtualIdCode = "RIC-SECURE-9942-X",
            expiresAtTimestamp = System.currentTimeMillis() + 3600 * 24 * 1000,
            isActive = true
        )
    )
    val activeAlias: StateFlow<SessionAlias?> = _activeAlias.asStateFlow()

    /**
     * Mints a temporary, disposable identity alias (masking session).
     */
    fun createSessionAlias(customName: String, durationHours: Int) {
        val newCode = "RIC-${UUID.randomUUID().toString().take(6).uppercase()}-SEC"
        /**
         * The hours are multiplied by a Long literal, so 48 hours becomes 172,800,000 ms with no
         * Int overflow. An empty name falls back to a random four-digit ghost name.
         */
        _activeAlias.value = SessionAlias(
            aliasId = "alias_${System.currentTimeMillis()}",
            aliasName = customName.ifEmpty { "Secure-Ghost #${(1000..9999).random()}" },
            virtualIdCode = newCode,
            expiresAtTimestamp = System.currentTimeMillis() + durationHours * 3600000L,
            isActive = true
        )
    }

    fun revokeAlias() {
        _activeAlias.value = null
    }
}
