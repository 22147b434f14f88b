/*
 * Holds two composable lambdas that take no parameters: a white close icon labelled "Tutup" for
 * accessibility, and a plain 56 dp circle filled with GarleriaPrimary.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import id.garleria.android.ui.theme.GarleriaPrimary

internal object `ComposableSingletons$PrivacyCameraViewKt` {
    internal var `lambda$-1319545151`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Tutup",
            tint = Color.White
        )
    }

    /**
     * The clip comes before background, so the fill is confined to the circle. If the order were
     * swapped, a square would be painted.
     */
    internal var `lambda$83495240`: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(GarleriaPrimary)
        )
    }
}
