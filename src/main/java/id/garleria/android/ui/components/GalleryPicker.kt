package id.garleria.android.ui.components

import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Composable function that provides a gallery picker launcher.
 *
 * This composable creates and remembers the necessary ActivityResult launchers
 * for gallery access, handling both modern Photo Picker (Android 13+) and legacy
 * gallery access (API < 33).
 *
 * @param onImageSelected Callback invoked when an image is successfully selected
 * @param onError Callback invoked when image selection fails or is cancelled
 * @return A lambda that can be invoked to open the gallery picker
 */
@Composable
fun rememberGalleryPicker(
    onImageSelected: (Uri) -> Unit,
    onError: (String) -> Unit = {}
): () -> Unit {
    // Modern photo picker launcher (Android 13+)
    // Create the result callback using remember to avoid recreating on every recomposition
    val onPhotoResult: (Uri?) -> Unit = remember(onImageSelected, onError) {
        { uri: Uri? ->
            if (uri != null) {
                onImageSelected(uri)
            } else {
                // A null Uri means the picker closed with nothing chosen, so cancellation reaches
                // onError the same way a launch failure does.
                onError("Pemilihan gambar dibatalkan")
            }
        }
    }

    // Both launchers are registered on every composition, whichever one the API level will use,
    // because registration cannot happen inside the click lambda.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = onPhotoResult
    )

    // Legacy gallery launcher (API < 33)
    // Create the result callback using remember to avoid recreating on every recomposition
    val onLegacyResult: (Uri?) -> Unit = remember(onImageSelected, onError) {
        { uri: Uri? ->
            if (uri != null) {
                onImageSelected(uri)
            } else {
                onError("Pemilihan gambar dibatalkan")
            }
        }
    }

    val legacyGalleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = onLegacyResult
    )

    // Return the onClick lambda, which uses the launchers remembered above
    return remember(onError) {
        {
            // Keyed on onError, so a failure reaches the caller's current callback; each launcher
            // keeps one instance across recompositions.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Use modern Photo Picker for Android 13+
                    photoPickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                } else {
                    // Use legacy gallery for older versions (API < 33)
                    legacyGalleryLauncher.launch("image/*")
                }
            } catch (e: Exception) {
                Log.e("GalleryPicker", "Gagal membuka pemilih galeri: ${e.message}", e)
                // Falls back to the plain message when no localized text exists.
                onError("Gagal membuka galeri: ${e.localizedMessage ?: e.message}")
            }
        }
    }
}
