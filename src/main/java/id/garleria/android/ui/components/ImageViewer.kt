package id.garleria.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.SubcomposeAsyncImage
import id.garleria.android.data.model.Message

/** A chat photo over the whole screen: close, save to the gallery, share; the caption below. */
@Composable
fun FullScreenImageViewer(message: Message, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            SubcomposeAsyncImage(
                model = message.mediaUrl,
                contentDescription = message.content.ifBlank { "Foto" },
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                loading = `ComposableSingletons$FullScreenImageViewerKt`.`lambda$_1149460939`,
                error = `ComposableSingletons$FullScreenImageViewerKt`.`lambda$_1983949761`
            )
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss, content = `ComposableSingletons$FullScreenImageViewerKt`.`lambda$847621030`)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { scope.saveWithToast(context, message) }, content = `ComposableSingletons$FullScreenImageViewerKt`.`lambda$1206659256`)
                IconButton(onClick = { shareMediaUrl(context, message) }, content = `ComposableSingletons$FullScreenImageViewerKt`.`lambda$1218570095`)
            }
            if (message.content.isNotBlank()) {
                Text(message.content, color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
            }
        }
    }
}
