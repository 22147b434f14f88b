/*
 * Holds four composable lambdas, each drawing one Material icon with a fixed Indonesian content
 * description, size and tint; as stored vals, the same instance is reused wherever one is passed.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.garleria.android.ui.theme.GarleriaTheme

// Icon lambdas shared by the chat search bar.
object `ComposableSingletons$ChatLocalSearchBarKt` {
  /**
   * The back arrow has no size modifier, so it keeps Icon's default size, and the auto-mirrored
   * variant flips in right-to-left layouts.
   */
  internal val `lambda$193102042`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Tutup Pencarian", tint = MaterialTheme.colorScheme.onSurface)
  }
  /**
   * The arguments are positional, so the fourth one is the tint; this down arrow is shrunk to
   * 20.dp.
   */
  internal val `lambda$2111974727`: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowDown, "Hasil Berikutnya", Modifier.size(20.dp), MaterialTheme.colorScheme.onSurface)
  }
  /**
   * Matches the down arrow's 20.dp size and onSurface tint, so the two navigation arrows look like
   * a pair.
   */
  internal val `lambda$1990592080`: @Composable () -> Unit = {
    Icon(Icons.Default.KeyboardArrowUp, "Hasil Sebelumnya", Modifier.size(20.dp), MaterialTheme.colorScheme.onSurface)
  }
  /**
   * The clear icon is smaller and takes its tint from GarleriaTheme rather than MaterialTheme.
   */
  internal val `lambda$_1625220385`: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Hapus kata kunci", Modifier.size(17.dp), GarleriaTheme.colors.textSecondary)
  }
}
