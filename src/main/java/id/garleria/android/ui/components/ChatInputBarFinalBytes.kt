/*
 * Builds the chat input bar: reply and edit previews from ConversationUiState, an attach menu, the
 * text field and a send button. Typing, sending and cancelling all go straight to ChatViewModel,
 * so the only local state is whether the attach menu is open. Picking media runs this path: a
 * launcher or gallery picker yields a Uri, then sendPicked starts a coroutine, then
 * sendPickedMedia works out the name and MIME type. It reads the bytes through finalBytes on the
 * IO dispatcher, compressing images, and uploads them with the stored token. It then hands the
 * uploaded URL and size to sendMessage, or the local Uri when the upload gives no URL.
 */
package id.garleria.android.ui.components

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.network.GarleriaApiClient
import id.garleria.android.data.network.TokenStore
import id.garleria.android.ui.theme.GarleriaIcons
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaTheme
import id.garleria.android.ui.viewmodel.ChatViewModel
import id.garleria.android.ui.viewmodel.ConversationUiState
import id.garleria.android.util.MediaCompressionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chat's input: reply or edit preview, attach (photo through the gallery picker, video,
 * document), the text field and send.
 */
@Composable
fun ChatInputBar(viewModel: ChatViewModel, uiState: ConversationUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each menu item clears this flag before launching its picker, so the menu is closed whether
    // the user picks or backs out.
    var attachOpen by remember { mutableStateOf(false) }
    // The text typed at pick time goes along as the caption; for FILE messages sendPickedMedia
    // replaces it with the file name.
    val sendPicked: (Uri, MessageType) -> Unit = { uri, type ->
        scope.launch { sendPickedMedia(context, viewModel, uiState.inputText, type, uri) }
    }
    // Picker errors come back as a message shown in a short toast; the result is a plain function
    // that the menu item calls.
    val pickImage = rememberGalleryPicker(
        onImageSelected = { sendPicked(it, MessageType.IMAGE) },
        onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    )
    // GetContent gives null when the user backs out of the picker, and the let drops that, so
    // nothing is sent.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { uri -> sendPicked(uri, MessageType.VIDEO) } }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { uri -> sendPicked(uri, MessageType.FILE) } }
    Surface(color = GarleriaTheme.colors.inputBackground, shadowElevation = 4.dp) {
        Column {
            // The two previews are independent, so both rows appear if a reply target and an edit
            // target are set together.
            uiState.replyingTo?.let { InputPreview("Membalas ${it.senderName}", it, viewModel::cancelReply) }
            uiState.editingMessage?.let { InputPreview("Edit pesan", it, viewModel::cancelEdit) }
            Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box {
                    IconButton(onClick = { attachOpen = true }) { Icon(GarleriaIcons.Attachment, "Lampirkan") }
                    DropdownMenu(expanded = attachOpen, onDismissRequest = { attachOpen = false }) {
                        DropdownMenuItem(text = { Text("Foto") }, leadingIcon = { Icon(GarleriaIcons.Gallery, null) }, onClick = { attachOpen = false; pickImage() })
                        DropdownMenuItem(text = { Text("Video") }, leadingIcon = { Icon(GarleriaIcons.Camera, null) }, onClick = { attachOpen = false; pickVideo.launch("video/*") })
                        DropdownMenuItem(text = { Text("Dokumen") }, leadingIcon = { Icon(GarleriaIcons.Document, null) }, onClick = { attachOpen = false; pickFile.launch("*/*") })
                    }
                }
                // The field is controlled: it shows only uiState.inputText, so a keystroke appears
                // only once the view model stores it back.
                TextField(
                    value = uiState.inputText,
                    onValueChange = viewModel::onInputTextChanged,
                    modifier = Modifier.weight(1f).testTag("chat_input"),
                    placeholder = { Text("Ketik pesan...") },
                    maxLines = 4,
                    colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent)
                )
                // Disabled while isSending is true, which blocks a second text send while one is
                // in progress.
                IconButton(onClick = { viewModel.sendTextMessage() }, enabled = !uiState.isSending) {
                    Icon(GarleriaIcons.Send, "Kirim", tint = GarleriaPrimary)
                }
            }
        }
    }
}

/**
 * Shows a bold label over one ellipsized line of the message content, with a close button that
 * calls onCancel.
 */
@Composable
private fun InputPreview(label: String, message: Message, onCancel: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = GarleriaPrimary)
            Text(message.content, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = onCancel) { Icon(Icons.Default.Close, "Batal") }
    }
}

/**
 * Uploads the picked file's final bytes (a photo compressed) and sends the message with the
 * uploaded URL. Without a session the server refuses, and the message goes out with the local
 * URI, compressed by the view model under the storage policy.
 */
private suspend fun sendPickedMedia(context: Context, viewModel: ChatViewModel, caption: String, type: MessageType, uri: Uri) {
    // The name comes from the provider's DISPLAY_NAME column, then the Uri's last path segment,
    // then "media".
    val picked = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "media"
    // Images are re-encoded as JPEG, so the extension is swapped: "beach.png" becomes "beach.jpg",
    // and a name with no dot such as "media" becomes "media.jpg".
    val name = if (type == MessageType.IMAGE) picked.substringBeforeLast('.') + ".jpg" else picked
    // The MIME type is forced to JPEG to match; other types ask the resolver and fall back to the
    // generic binary type.
    val mime = if (type == MessageType.IMAGE) "image/jpeg" else context.contentResolver.getType(uri) ?: "application/octet-stream"
    // Reading, the token lookup and the upload all sit inside runCatching, so any exception gives
    // null here and the message goes out with the local Uri instead.
    val uploaded = runCatching {
        val bytes = withContext(Dispatchers.IO) { finalBytes(type, context, uri) }
        // With no stored token the block yields null and no upload is attempted.
        val token = TokenStore(context).getToken() ?: return@runCatching null
        (GarleriaApiClient().uploadMedia(token, bytes, name, mime) as? GarleriaApiClient.MediaUploadResult.Success)?.url to bytes.size
    }.getOrNull()
    // A document is shown by its file name, while a photo or video carries the typed caption.
    val content = if (type == MessageType.FILE) name else caption
    // A failed upload still gives a pair with a null URL and a real size, so only the url check
    // below decides the branch.
    val (url, size) = uploaded ?: (null to 0)
    if (url != null) {
        // The size is rounded up to whole KB: 1 byte gives 1 KB, 1024 bytes give 1 KB, 1025 bytes
        // give 2 KB.
        viewModel.sendMessage(content, type, mediaUrl = url, mediaMeta = "${(size + 1023) / 1024} KB")
    } else {
        // The local Uri string stands in as the media URL, with no size metadata.
        viewModel.sendMessage(content, type, mediaUrl = uri.toString(), context = context)
    }
}

/**
 * Return the final byte array for a picked URI: images are compressed first (falling back to the
 * original URI if the processed one cannot be opened), other types are read as they are.
 */
private suspend fun finalBytes(type: MessageType, context: Context, uri: Uri): ByteArray {
    // If neither stream opens, the result is an empty array, which is still uploaded and would be
    // reported as 0 KB.
    return if (type == MessageType.IMAGE) {
        val comp = MediaCompressionUtils.compressImage(context, uri)
        context.contentResolver.openInputStream(comp.processedUri)?.use { it.readBytes() }
            ?: context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: ByteArray(0)
    } else {
        // The whole file is read into memory at once, so a large video or document is held fully
        // in RAM before the upload.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: ByteArray(0)
    }
}
