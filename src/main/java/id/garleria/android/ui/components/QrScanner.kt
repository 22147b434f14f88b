/*
 * Shows a full-screen camera dialog that reads QR codes. Camera frames flow through one
 * ImageAnalysis use case, which is built once per composition and handed to FullScreenCamera. A
 * single background thread runs decodeQrCode on each frame and posts the first decoded text to the
 * main thread. The analyzer is cleared after that first hit, so one scan gives one callback;
 * leaving the composition also clears it and shuts the worker down.
 */
package id.garleria.android.ui.components

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/** Full-screen QR scanner: camera frames are decoded until a code is read, which goes to [onCodeScanned]. */
@Composable
fun QrCodeScannerDialog(onDismiss: () -> Unit, onCodeScanned: (String) -> Unit) {
    val context = LocalContext.current
    // Read through this state so the analyzer, which is set up only once, always calls the newest
    // callback from the caller.
    val onScanned by rememberUpdatedState(onCodeScanned)
    val analysis = remember {
        // Frames that arrive while one is being decoded are dropped except the newest, so slow
        // decodes never build a backlog.
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    }
    DisposableEffect(analysis) {
        val worker = Executors.newSingleThreadExecutor()
        val main = ContextCompat.getMainExecutor(context)
        analysis.setAnalyzer(worker) { image ->
            val text = image.use { decodeQrCode(it) }
            if (text != null) {
                // Cleared before posting, so no further frames are analysed and the callback fires
                // once per scan.
                analysis.clearAnalyzer()
                main.execute { onScanned(text) }
            }
        }
        onDispose {
            analysis.clearAnalyzer()
            worker.shutdown()
        }
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        FullScreenCamera(analysis, onDismiss, `ComposableSingletons$QrCodeScannerDialogKt`.`lambda$-1217561374`) {
            Text("Arahkan kamera ke kode QR", Modifier.align(Alignment.BottomCenter).padding(40.dp), color = Color.White)
        }
    }
}

/** Reads a QR code from the frame's luminance (Y) plane; null when the frame holds none. */
internal fun decodeQrCode(image: ImageProxy): String? {
    val plane = image.planes[0]
    val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
    // rowStride is given as the data width because a row may be padded past the image width; the
    // source then crops to width by height at offset 0,0.
    val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        null
    }
}
