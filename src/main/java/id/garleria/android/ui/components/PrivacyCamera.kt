package id.garleria.android.ui.components

import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Full-screen camera for moments and statuses: only a photo taken here and now is posted (no
 * gallery). The saved JPEG goes to [onCaptured].
 */
@Composable
fun PrivacyCameraView(onCaptured: (File) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val imageCapture = remember { ImageCapture.Builder().build() }
    FullScreenCamera(imageCapture, onClose, `ComposableSingletons$PrivacyCameraViewKt`.`lambda$-1319545151`) {
        IconButton(
            onClick = {
                val file = File(context.cacheDir, "realpic_${System.currentTimeMillis()}.jpg")
                imageCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(file).build(),
                    ContextCompat.getMainExecutor(context),
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onImageSaved(output: ImageCapture.OutputFileResults) = onCaptured(file)
                        override fun onError(exception: ImageCaptureException) {
                            Toast.makeText(context, "Gagal mengambil foto", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 40.dp)
                .size(72.dp)
                .border(4.dp, Color.White, CircleShape)
                .semantics { contentDescription = "Ambil Foto" },
            content = `ComposableSingletons$PrivacyCameraViewKt`.`lambda$83495240`
        )
    }
}
