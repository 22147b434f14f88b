/*
 * Holds one composable lambda that draws a white close icon labelled "Tutup", the same as
 * `lambda$-1319545151` in `ComposableSingletons$PrivacyCameraViewKt`.
 */
package id.garleria.android.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object `ComposableSingletons$QrCodeScannerDialogKt` {
    internal var `lambda$-1217561374`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Tutup",
            tint = Color.White,
        )
    }
}
