/*
 * Holds fixed Compose content blocks, each stored once as a property of an internal object, so
 * every use inside the module gets the same lambda instance. None of the blocks reads parameters
 * or state, so each one always draws the same thing: a button label, header and search text, or an
 * icon with a fixed size, tint and accessibility label.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.garleria.android.ui.theme.GarleriaPrimary

internal object `ComposableSingletons$AddContactManualDialogKt` {
  /**
   * Emits nothing when invoked, so passing it fills a composable slot without drawing anything.
   */
  internal val `lambda$775564806`: @Composable () -> Unit = {}

  /**
   * The RowScope receiver means it can only be invoked in a Row-scoped slot, such as a button's
   * content.
   */
  internal val `lambda$778885`: @Composable RowScope.() -> Unit = {
    Text("Tutup", fontWeight = FontWeight.Bold)
  }

  // Centered "add person" icon shown in the dialog header
  internal val `lambda$295848923`: @Composable () -> Unit = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Icon(
          Icons.Default.PersonAdd,
          contentDescription = null,
          modifier = Modifier.size(26.dp),
          tint = GarleriaPrimary,
      )
    }
  }

  /**
   * Bold 12 sp text with no receiver, so it fits any plain composable slot.
   */
  internal val `lambda$-1628154470`: @Composable () -> Unit = {
    Text("Cari & Undang", fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Hint text at 12.5 sp listing name, username or ID as accepted search input.
   */
  internal val `lambda$-1194785460`: @Composable () -> Unit = {
    Text("Ketik Nama, Username, atau ID...", fontSize = 12.5.sp)
  }

  /**
   * Has no content description, so accessibility services treat this 20 dp search icon as
   * decorative.
   */
  internal val `lambda$-1330812757`: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = GarleriaPrimary,
    )
  }

  /**
   * Sets no tint, so it takes the current content color, unlike the primary-tinted search icon.
   */
  internal val `lambda$1043148562`: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Bersihkan",
        modifier = Modifier.size(16.dp),
    )
  }

  // Content of the "Tambah" (add) button
  internal val `lambda$-1308290808`: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // The icon and the label are both white, so they rely on the enclosing container for a
      // contrasting background.
      Icon(
          Icons.Default.Add,
          contentDescription = null,
          modifier = Modifier.size(14.dp),
          tint = Color.White,
      )
      Text(
          "Tambah",
          color = Color.White,
          fontSize = 11.5.sp,
          fontWeight = FontWeight.Bold,
      )
    }
  }

  /**
   * Labelled for screen readers, like the reject icon below, and the same 18 dp size; the two
   * differ only in glyph, label and tint.
   */
  internal val `lambda$-1810669454`: @Composable () -> Unit = {
    Icon(
        Icons.Default.Check,
        contentDescription = "Terima",
        modifier = Modifier.size(18.dp),
        tint = Color.White,
    )
  }

  internal val `lambda$2095334249`: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Tolak",
        modifier = Modifier.size(18.dp),
        tint = Color.Gray,
    )
  }
}
