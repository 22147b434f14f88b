/*
 * Closed set of chat security states: no session yet, established with a safety fingerprint, or a
 * key-change warning carrying a fingerprint and a Base64 peer public key.
 */
package id.garleria.android.data.erlang

sealed class ChatSecurityState {
    object NotEstablished : ChatSecurityState()
    data class SecureEstablished(val safetyFingerprint: String) : ChatSecurityState()
    data class KeyChangedWarning(
        val safetyFingerprint: String,
        val peerPublicKeyBase64: String,
    ) : ChatSecurityState()
}
