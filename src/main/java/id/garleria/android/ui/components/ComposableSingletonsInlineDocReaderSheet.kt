package id.garleria.android.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import id.garleria.android.ui.theme.GarleriaTheme
import id.garleria.android.ui.theme.GarleriaPrimary

/**
 * Shared composable lambdas used by the inline document reader sheet.
 */
object `ComposableSingletons$InlineDocReaderSheetKt` {
  // Close icon
  internal val `lambda$-1423561150`: @Composable () -> Unit = {
    Icon(    imageVector = Icons.Default.Close,    contentDescription = "Tutup",    tint = GarleriaTheme.colors.textSecondary)}

  // Search field placeholder
  internal val `lambda$1560888330`: @Composable () -> Unit = {
    Text(    text = "Cari kata kunci dalam dokumen...",    fontSize = 13.sp)}

  // Search icon
  internal val `lambda$-478575157`: @Composable () -> Unit = {
    Icon(    imageVector = Icons.Default.Search,    contentDescription = "Cari",    tint = GarleriaPrimary)}
}
