/*
 * Holds one composable lambda that draws a close icon labelled "Tutup". Its tint comes from
 * GarleriaTheme.colors.textSecondary rather than a fixed color such as the white of other close
 * icons here.
 */
package id.garleria.android.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import id.garleria.android.ui.theme.GarleriaTheme

internal object `ComposableSingletons$StickerCanvasComponentKt` {
    internal var `lambda$-2024259059`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Tutup",
            tint = GarleriaTheme.colors.textSecondary
        )
    }
}
