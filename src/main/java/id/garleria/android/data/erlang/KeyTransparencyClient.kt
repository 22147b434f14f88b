package id.garleria.android.data.erlang

import java.security.MessageDigest

/**
 * Client-side key transparency verification.
 *
 * Verifies Merkle inclusion proofs for a user's public key against a
 * known root.
 */
object KeyTransparencyClient {

    data class ProofStep(
        val siblingHash: ByteArray,
        val direction: Direction  // LEFT if sibling is left, RIGHT if right
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ProofStep) return false
            return siblingHash.contentEquals(other.siblingHash) && direction == other.direction
        }
        override fun hashCode(): Int {
            return 31 * siblingHash.contentHashCode() + direction.hashCode()
        }
    }

    enum class Direction { LEFT, RIGHT }

    private fun sha256(data: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(data)
    }

    /**
     * Leaf hash: SHA-256(0x00 || user_id_bytes || public_key_bytes).
     */
    fun hashLeaf(userId: ByteArray, publicKey: ByteArray): ByteArray {
        val data = userId + publicKey
        return sha256(byteArrayOf(0x00) + data)
    }

    /**
     * Internal node hash: SHA-256(0x01 || left || right).
     */
    fun hashNode(left: ByteArray, right: ByteArray): ByteArray {
        return sha256(byteArrayOf(0x01) + left + right)
    }

    /**
     * Verify a Merkle inclusion proof for a leaf against a known root.
     * Returns true if the proof validates the leaf is in the tree.
     */
    fun verifyMerkleProof(
        userId: ByteArray,
        publicKey: ByteArray,
        proof: List<ProofStep>,
        root: ByteArray
    ): Boolean {
        var hash = hashLeaf(userId, publicKey)

        for (step in proof) {
            hash = when (step.direction) {
                Direction.LEFT -> hashNode(step.siblingHash, hash)
                Direction.RIGHT -> hashNode(hash, step.siblingHash)
            }
        }

        return hash.contentEquals(root)
    }
}
