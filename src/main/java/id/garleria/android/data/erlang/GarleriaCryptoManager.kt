package id.garleria.android.data.erlang

import com.squareup.moshi.Json
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One device's end-to-end identity: an ECDH (P-256) key pair and one AES-256-GCM session key per
 * conversation, derived from the peer's public key with HKDF-SHA256. Each message is bound to its
 * conversation id, message id and timestamp as associated data. A peer key other than the one a
 * session was built on is reported as a key change and only taken when the user accepts it.
 * The app's own identity is [GarleriaCryptoManager]; another instance stands for another device.
 */
open class E2EIdentity {
    private val keyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    private class Session(val peerPublicKeyBase64: String, val key: SecretKeySpec)

    class SessionResult(val success: Boolean, val safetyFingerprint: String, private val keyChanged: Boolean = false) {
        fun isKeyChanged(): Boolean = keyChanged
    }

    fun getLocalPublicKeyBase64(): String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    fun getEstablishedConversationIds(): Iterable<String> = sessions.keys.toList()

    fun establishSession(conversationId: String, peerPublicKeyBase64: String, forceAccept: Boolean = false): SessionResult {
        val peerKey = runCatching {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(peerPublicKeyBase64)))
        }.getOrElse { return SessionResult(false, "") }
        val keys = listOf(keyPair.public.encoded, peerKey.encoded).sortedBy { Base64.getEncoder().encodeToString(it) }
        val fingerprint = safetyFingerprint(keys[0] + keys[1])
        val current = sessions[conversationId]
        if (current != null && current.peerPublicKeyBase64 != peerPublicKeyBase64 && !forceAccept) {
            return SessionResult(false, fingerprint, keyChanged = true)
        }
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(keyPair.private)
            doPhase(peerKey, true)
            generateSecret()
        }
        val key = hkdf(secret, conversationId.toByteArray(), "garleria-e2e-v1".toByteArray() + keys[0] + keys[1])
        sessions[conversationId] = Session(peerPublicKeyBase64, SecretKeySpec(key, "AES"))
        return SessionResult(true, fingerprint)
    }

    fun encrypt(conversationId: String, messageId: String, timestampMs: Long, plaintext: String): String {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val sealed = cipher(Cipher.ENCRYPT_MODE, conversationId, messageId, timestampMs, iv)
            .doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(iv + sealed)
    }

    /** Throws when there is no session, or the text was altered or sealed for another message. */
    fun decrypt(conversationId: String, messageId: String, timestampMs: Long, ciphertext: String): String {
        val raw = Base64.getDecoder().decode(ciphertext)
        val plain = cipher(Cipher.DECRYPT_MODE, conversationId, messageId, timestampMs, raw.copyOfRange(0, 12))
            .doFinal(raw, 12, raw.size - 12)
        return String(plain, Charsets.UTF_8)
    }

    private fun cipher(mode: Int, conversationId: String, messageId: String, timestampMs: Long, iv: ByteArray): Cipher {
        val session = sessions[conversationId] ?: throw IllegalStateException("No E2E session for $conversationId")
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, session.key, GCMParameterSpec(128, iv))
            updateAAD("$conversationId|$messageId|$timestampMs".toByteArray(Charsets.UTF_8))
        }
    }

    // HKDF-SHA256 (RFC 5869), one 32-byte block
    private fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val prk = hmac(salt, secret)
        return hmac(prk, info + 1.toByte())
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    // The 60-digit safety number: twelve groups of five digits, each from five bytes of the SHA-512
    // of both public keys (sorted, so both sides show the same number)
    private fun safetyFingerprint(bothKeys: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-512").digest(bothKeys)
        return (0 until 12).joinToString("-") { i ->
            val n = (0 until 5).fold(0L) { acc, b -> (acc shl 8) or (digest[5 * i + b].toLong() and 0xFF) }
            "%05d".format(n % 100000)
        }
    }
}

object GarleriaCryptoManager : E2EIdentity() {
    /** The public identity key a user publishes so that others can start a session with them. */
    data class PrekeyBundle(val userId: String, val identityKeyBase64: String, val createdAt: Long) {
        fun toNetworkDto() = NetworkPrekeyBundle(userId, identityKeyBase64, createdAt)
    }

    data class NetworkPrekeyBundle(
        @Json(name = "user_id") val userId: String,
        @Json(name = "identity_key") val identityKey: String,
        @Json(name = "created_at") val createdAt: Long = 0L
    ) {
        fun toDomain() = PrekeyBundle(userId, identityKey, createdAt)
    }
}
