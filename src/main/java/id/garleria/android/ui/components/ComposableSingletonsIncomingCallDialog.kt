package id.garleria.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the incoming call dialog.
 */
object `ComposableSingletons$IncomingCallDialogKt` {
  // Reject-call icon
  internal val `lambda$-1673702507`: @Composable () -> Unit = {
    Icon(    imageVector = Icons.Default.CallEnd,    contentDescription = "Tolak Panggilan",    modifier = Modifier.size(34.dp),    tint = Color.White)}
}
