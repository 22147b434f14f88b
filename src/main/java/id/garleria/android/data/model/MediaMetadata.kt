/*
 * Holds attachment facts and derives PDF, image and video checks from the MIME type, falling back
 * to the file-name extension.
 */
package id.garleria.android.data.model

data class MediaMetadata(
    val fileName: String? = null,

    val fileSize: Long = 0,

    val fileSizeFormatted: String? = null,

    val mimeType: String? = null,

    val durationMs: Long? = null,

    val durationFormatted: String? = null,

    val width: Int? = null,

    val height: Int? = null,

    val pageCount: Int? = null,

    val thumbnailUrl: String? = null,

    val isDownloaded: Boolean = false,

    val localFilePath: String? = null,

    val sha256Hash: String? = null,

    val isCompressed: Boolean = false,

    val originalSizeBytes: Long = 0,

    val compressionRatio: Float = 0f
) {
    /**
     * A null MIME type with REPORT.PDF still counts, since the suffix check ignores case.
     */
    val isPdf: Boolean get() =
        mimeType == "application/pdf" || fileName?.endsWith(".pdf", ignoreCase = true) == true

    /**
     * Any image/ MIME type or a listed extension matches; the regex is rebuilt on every read.
     */
    val isImage: Boolean get() =
        mimeType?.startsWith("image/") == true ||
        fileName?.matches(Regex("(?i).*\\.(png|jpg|jpeg|webp|gif)$")) == true

    /**
     * clip.MOV counts here even with a null MIME type.
     */
    val isVideo: Boolean get() =
        mimeType?.startsWith("video/") == true ||
        fileName?.matches(Regex("(?i).*\\.(mp4|mkv|mov|webm|3gp)$")) == true
}
