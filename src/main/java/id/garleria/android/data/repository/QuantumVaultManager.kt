package id.garleria.android.data.repository

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID

object QuantumVaultManager {

    private const val VAULT_DIR = "quantum_vault_storage"

    /**
     * Retrieves or creates the local Quantum Vault directory.
     */
    fun getVaultDirectory(context: Context): File {
        val dir = File(context.filesDir, VAULT_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Copies an incoming file from a content Uri into the hashed storage vault
     * and returns a vault://hash.ext pointer. If reading fails, falls back to the source Uri string.
     */
    fun storeFile(context: Context, sourceUri: Uri, originalName: String): String {
        val vaultDir = getVaultDirectory(context)
        return try {
            // A null stream from the resolver returns the source Uri string unchanged, as any
            // failure below does.
            val bytes = context.contentResolver.openInputStream(sourceUri)?.use { it.readBytes() } ?: return sourceUri.toString()
            val hash = computeSha256(bytes)
            // A name without a dot gets "bin": report.pdf gives pdf, while notes gives bin.
            val ext = originalName.substringAfterLast('.', "bin")
            val hashedFileName = "$hash.$ext"
            val destFile = File(vaultDir, hashedFileName)
            // The extension comes from caller input, so the resolved path must stay inside the
            // vault or the source Uri is returned.
            if (!isInsideVault(vaultDir, destFile)) return sourceUri.toString()
            
            // Names are content-addressed, so identical bytes map to the same file and an existing
            // one is reused, not rewritten.
            if (!destFile.exists()) {
                FileOutputStream(destFile).use { it.write(bytes) }
            }
            "vault://$hash.$ext"
        } catch (e: Exception) {
            sourceUri.toString()
        }
    }

    /**
     * Resolves a 'vault://[hashedFileName]' URI points to local vault file File instance.
     * Returns null if file does not exist.
     */
    fun resolveVaultPointer(context: Context, vaultPointer: String): File? {
        if (!vaultPointer.startsWith("vault://")) return null
        val filename = vaultPointer.removePrefix("vault://")
        val vaultDir = getVaultDirectory(context)
        val file = File(vaultDir, filename)
        if (!isInsideVault(vaultDir, file)) return null
        return if (file.exists()) file else null
    }

    private fun isInsideVault(vaultDir: File, file: File): Boolean {
        return try {
            val base = vaultDir.canonicalFile.toPath()
            val target = file.canonicalFile.toPath()
            // Path.startsWith compares whole name elements, so a sibling like
            // quantum_vault_storage2 does not pass.
            target != base && target.startsWith(base)
        } catch (e: Exception) {
            false
        }
    }

    private fun computeSha256(bytes: ByteArray): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(bytes)
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // Without SHA-256 a random UUID names the file, so identical content is stored again
            // rather than reused.
            UUID.randomUUID().toString()
        }
    }
}
