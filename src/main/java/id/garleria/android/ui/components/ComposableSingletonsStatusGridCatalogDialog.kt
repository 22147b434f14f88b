package id.garleria.android.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import id.garleria.android.ui.theme.GarleriaTheme

internal object `ComposableSingletons$StatusGridCatalogDialogKt` {
    /**
     * The tint is read from GarleriaTheme each time the lambda runs, not once when the object is
     * created.
     */
    internal var `lambda$-23716780`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Tutup",
            tint = GarleriaTheme.colors.textSecondary,
        )
    }
}
