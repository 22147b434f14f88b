/*
 * Copies status images, chat images, voice notes and documents from a source file into per-user or
 * per-conversation folders under the app's internal media directory and returns a file URI for the
 * copy. On Android 10 and later, status images and JPEG or PNG chat images are also published to
 * the shared Pictures collection through MediaStore. Every save method checks the resolved
 * destination with requireWithin before writing. Save failures are logged and turned into a null
 * result instead of an exception, and the returned file URI is the form deleteStatusImage accepts.
 */
package id.garleria.android.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MediaPersistenceHelper {

    /**
     * Save status image to persistent storage
     */
    fun saveStatusImage(context: Context, sourceFile: File, userId: String = "me"): Uri? {
        try {
            val statusBase = File(context.filesDir, "media/status")
            // The user id is resolved against the status base, so an id such as "../chat" resolves
            // outside it and throws, which the catch below turns into null.
            val statusDir = requireWithin(statusBase, File(statusBase, userId))
            statusDir.mkdirs()

            // Second-resolution timestamp, so two saves within the same second produce the same
            // name and the second overwrites the first.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val fileName = "status_$timestamp.jpg"
            val destFile = requireWithin(statusBase, File(statusDir, fileName))

            // Overwrite keeps a repeated save from failing with an already-exists error.
            sourceFile.copyTo(destFile, overwrite = true)
            Log.d("MediaPersistence", "Status saved: ${destFile.absolutePath}")

            // Also save to MediaStore for gallery access (Android 10+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GARLERIA/Status")
                    // Marks the gallery entry as pending so it stays hidden from other apps while
                    // its bytes are still being written.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                uri?.let {
                    resolver.openOutputStream(it)?.use { outputStream ->
                        destFile.inputStream().use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    // Clearing first means the update changes only IS_PENDING and does not resend
                    // the name, type and path.
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(it, values, null, null)
                    Log.d("MediaPersistence", "Status exported to MediaStore: $it")
                }
            }

            // Returns the internal file URI, not the MediaStore URI, even when the gallery export
            // ran.
            return Uri.fromFile(destFile)
        } catch (e: Exception) {
            Log.e("MediaPersistence", "saveStatusImage error: ${e.message}", e)
            return null
        }
    }

    /**
     * Delete status image by URI
     */
    fun deleteStatusImage(context: Context, fileUri: String): Boolean {
        return try {
            val uri = Uri.parse(fileUri)
            // Only file URIs are acted on; any other scheme is left alone and still returns true,
            // as does a delete that finds no file.
            if (uri.scheme == "file" && uri.path != null) {
                val file = File(uri.path!!)
                file.delete()
            }
            true
        } catch (e: Exception) {
            Log.e("MediaPersistence", "deleteStatusImage error: ${e.message}", e)
            false
        }
    }

    /**
     * Get status directory for a user
     */
    fun getStatusDir(context: Context, userId: String = "me"): File {
        // The user id is joined into the path directly, without the requireWithin check the save
        // methods use.
        val dir = File(context.filesDir, "media/status/$userId")
        dir.mkdirs()
        return dir
    }

    /**
     * Save chat image to persistent internal storage
     */
    fun saveChatImage(context: Context, sourceFile: File, conversationId: String, messageId: String): Uri? {
        try {
            val chatBase = File(context.filesDir, "media/chat")
            val chatDir = requireWithin(chatBase, File(chatBase, conversationId))
            chatDir.mkdirs()

            // An empty extension falls back to jpg, so a source named "clip" is stored as
            // "<messageId>.jpg".
            val extension = sourceFile.extension.ifBlank { "jpg" }
            val fileName = "$messageId.$extension"
            val destFile = requireWithin(chatDir, File(chatDir, fileName))

            sourceFile.copyTo(destFile, overwrite = true)
            Log.d("MediaPersistence", "Chat image saved: ${destFile.absolutePath}")

            // Also save to public gallery (Pictures/GARLERIA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (extension == "jpg" || extension == "jpeg" || extension == "png")) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    // Only png selects image/png; jpg and jpeg both map to image/jpeg.
                    put(MediaStore.Images.Media.MIME_TYPE, if (extension == "png") "image/png" else "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GARLERIA/Chat")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                uri?.let {
                    resolver.openOutputStream(it)?.use { outputStream ->
                        destFile.inputStream().use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(it, values, null, null)
                    Log.d("MediaPersistence", "Chat image exported: $it")
                }
            }

            return Uri.fromFile(destFile)
        } catch (e: Exception) {
            Log.e("MediaPersistence", "saveChatImage error: ${e.message}", e)
            return null
        }
    }

    /**
     * Save voice note to persistent internal storage
     */
    fun saveVoiceNote(context: Context, sourceFile: File, conversationId: String, messageId: String): Uri? {
        return try {
            val voiceBase = File(context.filesDir, "media/voice")
            val voiceDir = requireWithin(voiceBase, File(voiceBase, conversationId))
            voiceDir.mkdirs()

            // Every voice note gets an m4a name whatever the source format is.
            val fileName = "$messageId.m4a"
            val destFile = requireWithin(voiceDir, File(voiceDir, fileName))

            sourceFile.copyTo(destFile, overwrite = true)
            Log.d("MediaPersistence", "Voice note saved: ${destFile.absolutePath}")
            Uri.fromFile(destFile)
        } catch (e: Exception) {
            Log.e("MediaPersistence", "saveVoiceNote error: ${e.message}", e)
            null
        }
    }

    /**
     * Save document to persistent internal storage
     */
    fun saveDocument(context: Context, sourceFile: File, conversationId: String, messageId: String, fileName: String): Uri? {
        return try {
            val docsBase = File(context.filesDir, "media/docs")
            val docsDir = requireWithin(docsBase, File(docsBase, conversationId))
            docsDir.mkdirs()

            // Takes the text after the last dot of the supplied name: "report.final.pdf" gives
            // "pdf", and a name without a dot such as "README" gives "bin".
            val ext = fileName.substringAfterLast('.', "bin")
            // The stored name uses the message id, so the supplied file name contributes only its
            // extension.
            val destFile = requireWithin(docsDir, File(docsDir, "$messageId.$ext"))

            sourceFile.copyTo(destFile, overwrite = true)
            Log.d("MediaPersistence", "Document saved: ${destFile.absolutePath}")
            Uri.fromFile(destFile)
        } catch (e: Exception) {
            Log.e("MediaPersistence", "saveDocument error: ${e.message}", e)
            null
        }
    }

    /**
     * Get chat media directory for a conversation
     */
    fun getChatDir(context: Context, conversationId: String): File {
        // Like getStatusDir, creates the folder on demand and skips the containment check.
        val dir = File(context.filesDir, "media/chat/$conversationId")
        dir.mkdirs()
        return dir
    }

    /**
     * Get voice media directory for a conversation
     */
    fun getVoiceDir(context: Context, conversationId: String): File {
        val dir = File(context.filesDir, "media/voice/$conversationId")
        dir.mkdirs()
        return dir
    }

    /**
     * Throws unless target resolves to base itself or a path below it, guarding the save methods
     * against ids holding ".." segments.
     */
    private fun requireWithin(base: File, target: File): File {
        // Canonical form resolves ".." segments and symbolic links before comparing.
        val basePath = base.canonicalFile.toPath()
        val targetPath = target.canonicalFile.toPath()
        // Path.startsWith compares whole name elements, so "media/chat2" is not treated as lying
        // inside "media/chat".
        if (!targetPath.startsWith(basePath)) {
            throw IllegalArgumentException("Path outside media directory: ${target.path}")
        }
        return target
    }
}
