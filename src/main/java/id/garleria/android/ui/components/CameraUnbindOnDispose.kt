package id.garleria.android.ui.components

import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Unbind all CameraX use cases from the lifecycle when composable is disposed. */
class CameraUnbindOnDispose(
    private val state: MutableState<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        // Errors are logged rather than rethrown, so a failing unbind cannot break disposal.
        try {
            // A null provider makes this a no-op.
            state.value?.unbindAll()
        } catch (e: Exception) {
            Log.e("CameraCaptureView", "Error unbinding camera lifecycle: ${e.message}", e)
        }
    }
}
