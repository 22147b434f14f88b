/*
 * Builds a CompressionResult from a picked media URI off the main thread, using Dispatchers.IO.
 * compressImage reads the bytes, decodes them and writes a JPEG into the cache. It keeps that file
 * only when it is smaller than the original; otherwise it falls back to passThrough with the
 * source URI. processAndCompressVideo always uses passThrough and then adds the duration and
 * thumbnail fields. formatSize produces every size text, including the before and after summary.
 */
package id.garleria.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import id.garleria.android.data.model.MediaMetadata
import id.garleria.android.data.model.StoragePolicySettings
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares picked media for sending under the storage policy: images are re-encoded as JPEG at the
 * policy's quality, videos get their size and duration read and are sent as picked (re-encoding
 * video needs the device's codecs).
 */
object MediaCompressionUtils {

    /**
     * processedUri is the file to send; isCompressed tells whether it is a new cache file or the
     * picked URI itself.
     */
    data class CompressionResult(
        val processedUri: Uri,
        val mediaMetadata: MediaMetadata,
        val isCompressed: Boolean
    ) {
        /** "3.4 MB → 412 KB (hemat 88%)" */
        fun getFormattedSavedSummary(): String {
            val before = mediaMetadata.originalSizeBytes
            val after = mediaMetadata.fileSize
            // Integer arithmetic truncates the result: with 2_097_152 bytes before and 524_288
            // after, the saving is 75, shown as "2.0 MB → 512 KB (hemat 75%)"; a zero original
            // gives 0 instead of dividing by zero.
            val saved = if (before > 0) ((before - after) * 100 / before) else 0
            return "${formatSize(before)} → ${formatSize(after)} (hemat $saved%)"
        }
    }

    suspend fun compressImage(
        context: Context,
        uri: Uri,
        settings: StoragePolicySettings = StoragePolicySettings()
    ): CompressionResult = withContext(Dispatchers.IO) {
        // A stream that cannot be opened gives empty bytes, which fail to decode and fall through
        // to passThrough with size 0.
        val original = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "photo.jpg"
        val bitmap = BitmapFactory.decodeByteArray(original, 0, original.size)
        // Not decodable as an image: sent unchanged.
        if (bitmap == null) return@withContext passThrough(uri, name, original.size.toLong(), "image/jpeg")
        // Each output gets a name based on the current time in a "compressed" cache folder, which
        // is created if missing.
        val out = File(File(context.cacheDir, "compressed").apply { mkdirs() }, "img_${System.currentTimeMillis()}.jpg")
        // The quality comes from the storage policy, and the output is JPEG whatever the source
        // format was.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, settings.imageQualityPercent, it) }
        // A re-encode that is not smaller than the original is dropped.
        if (out.length() <= 0 || out.length() >= original.size) {
            out.delete()
            // The original URI and size are kept, but the decoded width and height are still
            // reported.
            return@withContext passThrough(uri, name, original.size.toLong(), "image/jpeg", bitmap.width, bitmap.height)
        }
        // The file name keeps its stem with a .jpg extension, so "IMG_1.png" becomes "IMG_1.jpg";
        // compressionRatio is after divided by before, for example 524_288 / 2_097_152 = 0.25.
        CompressionResult(
            processedUri = Uri.fromFile(out),
            mediaMetadata = MediaMetadata(
                fileName = name.substringBeforeLast('.') + ".jpg",
                fileSize = out.length(),
                fileSizeFormatted = formatSize(out.length()),
                mimeType = "image/jpeg",
                width = bitmap.width,
                height = bitmap.height,
                isCompressed = true,
                originalSizeBytes = original.size.toLong(),
                compressionRatio = out.length().toFloat() / original.size
            ),
            isCompressed = true
        )
    }

    suspend fun processAndCompressVideo(
        context: Context,
        uri: Uri,
        settings: StoragePolicySettings
    ): CompressionResult = withContext(Dispatchers.IO) {
        // A failed open, or a length below zero, gives a size of 0.
        val size = runCatching { context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull()?.takeIf { it >= 0 } ?: 0L
        // Any failure while reading the metadata leaves durationMs null, and the duration text is
        // then null too.
        val durationMs = runCatching {
            MediaMetadataRetriever().run {
                setDataSource(context, uri)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull().also { release() }
            }
        }.getOrNull()
        val base = passThrough(uri, uri.lastPathSegment?.substringAfterLast('/') ?: "video.mp4", size, "video/mp4")
        // The duration text is minutes:seconds with no hours, so 125_000 ms gives "2:05" and
        // 3_725_000 ms gives "62:05".
        base.copy(
            mediaMetadata = base.mediaMetadata.copy(
                durationMs = durationMs,
                durationFormatted = durationMs?.let { String.format(Locale.US, "%d:%02d", it / 60000, it / 1000 % 60) },
                thumbnailUrl = uri.toString()
            )
        )
    }

    /**
     * originalSizeBytes equals fileSize here, so the saved summary for an uncompressed result
     * shows 0%.
     */
    private fun passThrough(uri: Uri, name: String, size: Long, mime: String, width: Int? = null, height: Int? = null) =
        CompressionResult(
            processedUri = uri,
            mediaMetadata = MediaMetadata(
                fileName = name, fileSize = size, fileSizeFormatted = formatSize(size),
                mimeType = mime, width = width, height = height, originalSizeBytes = size
            ),
            isCompressed = false
        )

    /**
     * The MB value has one decimal and the KB value is truncated, so 1_048_576 gives "1.0 MB",
     * 1536 gives "1 KB" and 1023 gives "1023 B".
     */
    private fun formatSize(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        bytes >= 1024 -> "${bytes / 1024} KB"
        else -> "$bytes B"
    }
}
