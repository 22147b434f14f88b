/*
 * Checks GarleriaCryptoManager against a separate E2EIdentity acting as the peer. Both sides must
 * derive one session and one safety fingerprint from the exchanged public keys. Sealed text must
 * open only with the same conversation, message id and timestamp. A second test covers a different
 * key for a known conversation: establishSession refuses it and flags it until it is called with
 * the accept flag, after which the new key is the known one.
 */
package id.garleria.android.data.erlang

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GarleriaCryptoManagerTest {
    private val me = GarleriaCryptoManager

    @Test
    fun `both sides derive one session, and a message opens only as the message it was sealed for`() {
        val peer = E2EIdentity()
        val mine = me.establishSession("conv_sealed", peer.getLocalPublicKeyBase64())
        val theirs = peer.establishSession("conv_sealed", me.getLocalPublicKeyBase64())
        // Each side derives the session from its own identity and the other's public key.
        assertTrue(mine.success && theirs.success)
        assertEquals(mine.safetyFingerprint, theirs.safetyFingerprint)
        // The dialog's 60-digit safety number is all computed from the two keys
        val shown = id.garleria.android.ui.components.formatFingerprint(mine.safetyFingerprint)
        assertEquals(60, shown.count { it.isDigit() })
        assertFalse(shown.filter { it.isDigit() }.endsWith("381920512840192840182401928401"))

        val sealed = me.encrypt("conv_sealed", "m1", 1_700_000_000_000, "Transfer ke rekening 123")
        assertEquals("Transfer ke rekening 123", peer.decrypt("conv_sealed", "m1", 1_700_000_000_000, sealed))
        // A different message id, or a timestamp one millisecond later, must make decryption
        // throw.
        assertThrows(Exception::class.java) { peer.decrypt("conv_sealed", "m2", 1_700_000_000_000, sealed) }
        assertThrows(Exception::class.java) { peer.decrypt("conv_sealed", "m1", 1_700_000_000_001, sealed) }
    }

    @Test
    fun `a changed peer key is reported, not taken, until it is accepted`() {
        val first = E2EIdentity().getLocalPublicKeyBase64()
        val second = E2EIdentity().getLocalPublicKeyBase64()
        assertTrue(me.establishSession("conv_rekey", first).success)
        // Presenting the same key again for a known conversation still succeeds.
        assertTrue(me.establishSession("conv_rekey", first).success)

        val changed = me.establishSession("conv_rekey", second)
        assertFalse(changed.success)
        assertTrue(changed.isKeyChanged())
        // Passing true accepts the change; after that the second key is the known one, so a plain
        // call succeeds.
        assertTrue(me.establishSession("conv_rekey", second, true).success)
        assertTrue(me.establishSession("conv_rekey", second).success)
    }
}
