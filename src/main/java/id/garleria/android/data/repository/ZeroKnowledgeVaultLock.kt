package id.garleria.android.data.repository

import java.util.UUID

/**
 * ZeroKnowledgeVaultLock
 * 
 * Verifikasi bukti kepemilikan file (simulasi Zero-Knowledge Proof)
 * berbasis hash SHA-256.
 */
object ZeroKnowledgeVaultLock {

    /**
     * Memvalidasi bukti hak kepemilikan file (Proof of Ownership) berbasis ZKP.
     */
    fun verifyZeroKnowledgeProof(
        fileHash: String,
        expectedProofKey: String
    ): Boolean {
        // Empty input is rejected before any hashing.
        if (fileHash.isEmpty() || expectedProofKey.isEmpty()) {
            return false
        }

        // Membandingkan seluruh hash SHA-256 dari fileHash dengan bukti yang diharapkan
        val hashedAttempt = generateCryptographicHash(fileHash.toByteArray())
        // All 64 hex characters are compared, in constant time. The key must be lowercase hex.
        return java.security.MessageDigest.isEqual(hashedAttempt.toByteArray(), expectedProofKey.toByteArray())
    }

    /**
     * Menghitung nilai hash SHA-256 dalam hex; jika gagal, mengembalikan UUID acak.
     */
    fun generateCryptographicHash(content: ByteArray): String {
        return try {
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(content)
            // Each byte becomes two lowercase hex digits, for 64 characters in total.
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // A random UUID differs on every call, so it cannot serve as a stable hash.
            UUID.randomUUID().toString()
        }
    }
}
