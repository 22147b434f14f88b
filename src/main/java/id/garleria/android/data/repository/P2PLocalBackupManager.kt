/*
 * Zips the top-level files of the vault directory into one archive in the app cache and returns
 * that archive, or null if any exception is thrown.
 */
package id.garleria.android.data.repository

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object P2PLocalBackupManager {

    /**
     * Packs the vault files into a zip archive in the cache directory.
     * Returns null if the archive cannot be written.
     */
    fun createLocalVaultBackupArchive(context: Context): File? {
        return try {
            val cacheDir = context.cacheDir
            val zipFile = File(cacheDir, "garleria_p2p_vault_backup.enc")
            val vaultDir = QuantumVaultManager.getVaultDirectory(context)

            // The output stream opens before the vault check, so an absent vault still yields an
            // empty archive. An existing archive of the same name is overwritten.
            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                if (vaultDir.exists() && vaultDir.isDirectory) {
                    vaultDir.listFiles()?.forEach { file ->
                        if (file.isFile) {
                            // Subdirectories are skipped, and each entry sits under a vault/
                            // prefix, so a.bin becomes vault/a.bin.
                            val entry = ZipEntry("vault/${file.name}")
                            zos.putNextEntry(entry)
                            FileInputStream(file).use { input -> input.copyTo(zos) }
                            zos.closeEntry()
                        }
                    }
                }
            }
            zipFile
        } catch (e: Exception) {
            null
        }
    }
}
