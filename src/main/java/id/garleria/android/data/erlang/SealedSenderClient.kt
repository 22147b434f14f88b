package id.garleria.android.data.erlang

/**
 * Sealed sender client skeleton.
 *
 * Blinds an anonymous token before it is signed, then unblinds the
 * signed token for use as a sender ticket.
 */
object SealedSenderClient {

    /**
     * Derive a fresh blinding factor for one token.
     *
     * The blinding factor is derived as HKDF(server_public_key || 32 random bytes, "voprf-blind-factor"),
     * so the server can neither recompute it nor link a signed token to its use.
     */
    fun deriveBlindFactor(serverPublicKey: ByteArray): ByteArray {
        // HKDF-like derivation using SHA-256
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        val salt = java.security.MessageDigest.getInstance("SHA-256").digest(serverPublicKey + ByteArray(32).also { java.security.SecureRandom().nextBytes(it) })
        val spec = javax.crypto.spec.SecretKeySpec(salt, "HmacSHA256")
        mac.init(spec)
        val prk = mac.doFinal("voprf-blind-factor".toByteArray())
        // Expansion: T(1) = HMAC(PRK, 0x01)
        mac.reset()
        val expSpec = javax.crypto.spec.SecretKeySpec(prk, "HmacSHA256")
        mac.init(expSpec)
        return mac.doFinal(byteArrayOf(0x01))
    }

    fun generateAnonymousToken(): ByteArray {
        val token = ByteArray(32)
        java.security.SecureRandom().nextBytes(token)
        return token
    }

    fun blindToken(token: ByteArray, blindFactor: ByteArray): ByteArray {
        // XOR token with blind factor (truncated to the shorter length)
        return xorBytes(token, blindFactor)
    }

    fun unblindToken(signedToken: ByteArray, blindFactor: ByteArray): ByteArray {
        return xorBytes(signedToken, blindFactor)
    }

    private fun xorBytes(a: ByteArray, b: ByteArray): ByteArray {
        return ByteArray(minOf(a.size, b.size)) { i ->
            (a[i].toInt() xor b[i].toInt()).toByte()
        }
    }

    /**
     * Blind an anonymous token, have it signed, and unblind the result.
     * Returns true if a non-empty ticket was obtained.
     */
    suspend fun sendSealedMessage(
        recipientId: String,
        serverPublicKey: ByteArray,
        message: String
    ): Boolean {
        val token = generateAnonymousToken()
        val blindFactor = deriveBlindFactor(serverPublicKey)
        val blinded = blindToken(token, blindFactor)

        val signed = requestSignature(blinded)
        if (signed == null) return false

        // Unblind and use as anonymous sender ticket
        val ticket = unblindToken(signed, blindFactor)
        return ticket.isNotEmpty()
    }

    /**
     * Stub signing step.
     * Returns the signed token, or null on failure.
     */
    private suspend fun requestSignature(blinded: ByteArray): ByteArray? {
        // Stub: echo back the blinded token
        return blinded
    }
}
