/*
 * Shows a chat message's media over the whole screen in a dialog and lets the user share or save
 * it. The viewer picks a toolbar and a body by message type. Images keep a rotation state. Videos
 * hand their VideoView to a state holder so the seek buttons can reach it. Every other type is
 * shown as text whose font size follows a zoom state. Saving runs in a coroutine from the
 * composition's scope: saveWithToast calls saveMessageMedia, which gets a local file and passes it
 * to MediaPersistenceHelper by type. Sharing sends the link as plain text through a chooser.
 */
package id.garleria.android.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageType
import id.garleria.android.util.MediaPersistenceHelper
import java.io.File
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The white tint keeps each toolbar icon visible on the viewer's black background; these lambdas
 * are passed straight as IconButton content.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Tutup",
        tint = Color.White
    )
}

internal val shareIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Share,
        contentDescription = "Bagikan",
        tint = Color.White
    )
}

internal val downloadIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Download,
        contentDescription = "Unduh",
        tint = Color.White
    )
}

internal val zoomOutIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ZoomOut,
        contentDescription = "Perkecil",
        tint = Color.White
    )
}

internal val zoomInIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ZoomIn,
        contentDescription = "Perbesar",
        tint = Color.White
    )
}

internal val rotateRightIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.RotateRight,
        contentDescription = "Putar Foto",
        tint = Color.White
    )
}

/**
 * This uses the same Share glyph as shareIcon and differs only in its spoken label.
 */
internal val shareFotoIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Share,
        contentDescription = "Bagikan Foto",
        tint = Color.White
    )
}

/**
 * This reuses the Download glyph, so only its description tells it apart from downloadIcon.
 */
internal val saveToGalleryIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Download,
        contentDescription = "Simpan ke Galeri",
        tint = Color.White
    )
}

/**
 * The label promises a 10 s step, which matches the 10_000 ms seek done by the viewer's video
 * controls.
 */
internal val rewindIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.FastRewind,
        contentDescription = "Mundur 10s",
        tint = Color.White
    )
}

internal val forwardIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.FastForward,
        contentDescription = "Maju 10s",
        tint = Color.White
    )
}

/**
 * A media message over the whole screen: a photo (rotate, share, save to the gallery), a video
 * (10 s back and forward) or a document (text zoom); each with close, share and save.
 */
@Composable
fun MediaAndDocumentViewer(message: Message, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both actions are built once per composition and shared by every toolbar branch; a save
    // launched here is cancelled if the viewer leaves composition, since the scope comes from
    // rememberCoroutineScope.
    val save: () -> Unit = { scope.saveWithToast(context, message) }
    val share = { shareMediaUrl(context, message) }
    // Rotation is in degrees and only used for images; zoom is a font scale factor only used for
    // the text body.
    var rotation by remember { mutableFloatStateOf(0f) }
    var zoom by remember { mutableFloatStateOf(1f) }
    // Stays null until the AndroidView update callback runs, so until then the seek buttons do
    // nothing.
    var player by remember { mutableStateOf<VideoView?>(null) }
    // Turning off the platform default width lets the dialog fill the whole screen instead of the
    // usual dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                when (message.type) {
                    MessageType.IMAGE -> {
                        IconButton(onClick = onDismiss, content = closeIcon)
                        Spacer(Modifier.weight(1f))
                        // The modulo keeps rotation at 0, 90, 180 or 270: at 270, a press gives
                        // 360 % 360 = 0.
                        IconButton(onClick = { rotation = (rotation + 90f) % 360f }, content = rotateRightIcon)
                        IconButton(onClick = share, content = shareFotoIcon)
                        IconButton(onClick = save, content = saveToGalleryIcon)
                    }
                    MessageType.VIDEO -> {
                        IconButton(onClick = onDismiss, content = closeIcon)
                        Spacer(Modifier.weight(1f))
                        IconButton(onClick = share, content = shareIcon)
                        IconButton(onClick = save, content = downloadIcon)
                    }
                    else -> {
                        IconButton(onClick = onDismiss, content = closeIcon)
                        Spacer(Modifier.weight(1f))
                        // Zoom moves in 0.25 steps between 0.5 and 3. From 1, two zoom-out presses
                        // reach 0.5 and further presses stay there. With the 14 sp base, the text
                        // ranges from 7 sp to 42 sp.
                        IconButton(onClick = { zoom = (zoom - 0.25f).coerceAtLeast(0.5f) }, content = zoomOutIcon)
                        IconButton(onClick = { zoom = (zoom + 0.25f).coerceAtMost(3f) }, content = zoomInIcon)
                        IconButton(onClick = share, content = shareIcon)
                        IconButton(onClick = save, content = downloadIcon)
                    }
                }
            }
            // The weight makes the body take all height left between the toolbar and, for videos,
            // the seek row.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                when (message.type) {
                    // A blank caption falls back to the word used as the accessibility
                    // description, and the rotate modifier applies the toolbar's rotation state.
                    MessageType.IMAGE -> AsyncImage(
                        model = message.mediaUrl,
                        contentDescription = message.content.ifBlank { "Foto" },
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().rotate(rotation)
                    )
                    // The factory runs once, so the URI is set and playback starts as soon as the
                    // view is created. The update callback then publishes the view into player for
                    // the seek buttons.
                    MessageType.VIDEO -> AndroidView(
                        factory = { VideoView(it).apply { setVideoURI(Uri.parse(message.mediaUrl)); start() } },
                        modifier = Modifier.fillMaxSize(),
                        update = { player = it }
                    )
                    else -> Text(
                        rememberDocumentText(message) ?: (message.getEffectiveMediaMetadata().fileName ?: message.content),
                        color = Color.White,
                        fontSize = (14 * zoom).sp,
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
                    )
                }
            }
            // The seek row exists only for videos, below the body.
            if (message.type == MessageType.VIDEO) {
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center) {
                    // Rewind is clamped at zero: at 4 s, 4000 - 10000 = -6000 becomes 0.
                    IconButton(onClick = { player?.let { it.seekTo((it.currentPosition - 10_000).coerceAtLeast(0)) } }, content = rewindIcon)
                    // Forward adds 10 s with no clamp here.
                    IconButton(onClick = { player?.let { it.seekTo(it.currentPosition + 10_000) } }, content = forwardIcon)
                }
            }
        }
    }
}

/** Opens a media URL of a message: http(s) from the network, content:// and file:// through the resolver. */
internal fun openMediaStream(context: Context, url: String): InputStream? =
    if (url.startsWith("http")) URL(url).openStream() else context.contentResolver.openInputStream(Uri.parse(url))

/** Saves a message's media through [MediaPersistenceHelper]; null when it can't be read or written. */
internal suspend fun saveMessageMedia(context: Context, message: Message): Uri? = withContext(Dispatchers.IO) {
    // Without a media URL there is nothing to read, so the result is null before any file work.
    val url = message.mediaUrl ?: return@withContext null
    // The metadata file name wins; otherwise the last path segment is used, so a URL ending in
    // /files/report.pdf gives report.pdf.
    val name = message.getEffectiveMediaMetadata().fileName ?: url.substringAfterLast('/')
    val source = Uri.parse(url).takeIf { it.scheme == "file" }?.path?.let(::File)
        ?: File(context.cacheDir, "${message.id}.${name.substringAfterLast('.', "jpg")}").also { copy ->
            runCatching { openMediaStream(context, url)?.use { input -> copy.outputStream().use { input.copyTo(it) } } }
                .getOrNull() ?: return@withContext null
        }
    // The type picks the helper, and its return value is the function's result. IMAGE and VOICE
    // have their own targets; every other type, VIDEO included, goes through saveDocument with the
    // derived name.
    when (message.type) {
        MessageType.IMAGE -> MediaPersistenceHelper.saveChatImage(context, source, message.conversationId, message.id)
        MessageType.VOICE -> MediaPersistenceHelper.saveVoiceNote(context, source, message.conversationId, message.id)
        else -> MediaPersistenceHelper.saveDocument(context, source, message.conversationId, message.id, name)
    }
}

/** Saves the message's media, then says whether it worked. */
internal fun CoroutineScope.saveWithToast(context: Context, message: Message) = launch {
    // saveMessageMedia switches to IO itself, so the toast afterwards runs on the launching
    // scope's dispatcher. Any non-null Uri counts as success.
    val saved = saveMessageMedia(context, message)
    Toast.makeText(context, if (saved != null) "Media disimpan ke galeri" else "Gagal menyimpan media", Toast.LENGTH_SHORT).show()
}

/** Offers the message's media link to other apps. */
internal fun shareMediaUrl(context: Context, message: Message) {
    // Only the link text is shared, not the file bytes; when there is no media URL the message
    // content is sent instead.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message.mediaUrl ?: message.content)
    // The chooser makes the system show an app picker on every share rather than reusing a default
    // app.
    context.startActivity(Intent.createChooser(send, "Bagikan"))
}
