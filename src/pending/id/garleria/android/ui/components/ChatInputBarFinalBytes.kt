package id.garleria.android.ui.components

import android.content.Context
import android.net.Uri
import id.garleria.android.data.model.MessageType
import id.garleria.android.util.MediaCompressionUtils

/**
 * Return the final byte array for a picked URI: images are compressed first (falling back to the
 * original URI if the processed one cannot be opened), other types are read as they are.
 */
private suspend fun finalBytes(type: MessageType, context: Context, uri: Uri): ByteArray {
    return if (type == MessageType.IMAGE) {
        // Only images are compressed, and the processed URI is read first.
        val comp = MediaCompressionUtils.compressImage(context, uri)
        // A null stream falls through to the original URI, then to an empty array.
        context.contentResolver.openInputStream(comp.processedUri)?.use { it.readBytes() }
            ?: context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: ByteArray(0)
    } else {
        // Non-image types are read whole into memory, uncompressed.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: ByteArray(0)
    }
}
