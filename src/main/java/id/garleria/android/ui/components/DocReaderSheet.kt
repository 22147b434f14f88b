package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.garleria.android.data.model.Message
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val TextDocument = Regex("(?i).*\\.(txt|md|csv|json|xml|log)$")

/** The text of a document message, read from its media URL; null while loading or when it is not a text file. */
@Composable
internal fun rememberDocumentText(message: Message): String? {
    val context = LocalContext.current
    return produceState<String?>(null, message.mediaUrl) {
        val meta = message.getEffectiveMediaMetadata()
        val url = message.mediaUrl
        if (url != null && (meta.mimeType?.startsWith("text/") == true || meta.fileName?.matches(TextDocument) == true)) {
            value = withContext(Dispatchers.IO) {
                runCatching { openMediaStream(context, url)?.use { it.readBytes().decodeToString() } }.getOrNull()
            }
        }
    }.value
}

/** A document from the chat, read in place, with the keyword's matches marked and counted. */
@Composable
fun InlineDocReaderSheet(message: Message, onDismiss: () -> Unit) {
    val meta = message.getEffectiveMediaMetadata()
    val text = rememberDocumentText(message)
    var keyword by remember { mutableStateOf("") }
    val hits = if (keyword.isBlank() || text == null) 0 else Regex(Regex.escape(keyword.trim()), RegexOption.IGNORE_CASE).findAll(text).count()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Description, null, Modifier.size(28.dp), tint = GarleriaPrimary)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(meta.fileName ?: message.content, fontWeight = FontWeight.Bold)
                        Text(
                            listOfNotNull(meta.fileSizeFormatted, meta.pageCount?.let { "$it halaman" }).joinToString(" • "),
                            fontSize = 12.sp,
                            color = GarleriaTheme.colors.textSecondary
                        )
                    }
                    IconButton(onClick = onDismiss, content = `ComposableSingletons$InlineDocReaderSheetKt`.`lambda$-1423561150`)
                }
                OutlinedTextField(
                    value = keyword,
                    onValueChange = { keyword = it },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    placeholder = `ComposableSingletons$InlineDocReaderSheetKt`.`lambda$1560888330`,
                    leadingIcon = `ComposableSingletons$InlineDocReaderSheetKt`.`lambda$-478575157`,
                    singleLine = true
                )
                if (keyword.isNotBlank()) Text("$hits ditemukan", fontSize = 12.sp, color = GarleriaTheme.colors.textSecondary)
                Text(
                    text?.let { highlighted(it, keyword.trim()) } ?: AnnotatedString("Pratinjau teks tidak tersedia untuk berkas ini."),
                    modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(top = 8.dp),
                    fontSize = 14.sp
                )
            }
        }
    }
}

/** [text] with every case-insensitive occurrence of [keyword] on a yellow ground. */
private fun highlighted(text: String, keyword: String): AnnotatedString = buildAnnotatedString {
    append(text)
    if (keyword.isEmpty()) return@buildAnnotatedString
    Regex(Regex.escape(keyword), RegexOption.IGNORE_CASE).findAll(text).forEach {
        addStyle(SpanStyle(background = Color(0xFFFFE082), fontWeight = FontWeight.Bold), it.range.first, it.range.last + 1)
    }
}
