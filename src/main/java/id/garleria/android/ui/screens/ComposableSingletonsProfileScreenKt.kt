/*
 * Holds the fixed pieces of a profile screen's UI as composable lambdas stored in the vals of one
 * object: titles, icons, button labels, field labels and confirmation texts. None of them captures
 * a parameter or mutable state. Each reads only literals, icons and theme values, and any theme
 * colours are resolved from the active theme when the lambda is composed. Because each lambda sits
 * in a val, it is built once, and every read returns the same instance.
 */
package id.garleria.android.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.garleria.android.ui.theme.GarleriaTheme
import id.garleria.android.ui.theme.GarleriaPrimary

/**
 * As a Kotlin object, this holds a single instance created on first access. Its vals therefore
 * keep their lambdas for the life of the process.
 */
@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$ProfileScreenKt` {
  /**
   * No colour is passed, so the bold 19sp title takes whatever content colour its surroundings
   * provide.
   */
  internal val `lambda$1243772571`: @Composable () -> Unit = {
    Text(
      "Profil Pengguna",
      fontSize = 19.sp,
      fontWeight = FontWeight.Bold)
  }

  /**
   * The AutoMirrored icon flips direction in right-to-left layouts. The second argument is the
   * accessibility description.
   */
  internal val `lambda$-122058347`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali")
  }

  // Empty top bar actions
  internal val `lambda$-65376826`: @Composable RowScope.() -> Unit = {
  }

  /**
   * The Box has no size of its own, so it wraps the 19dp icon. The white tint is fixed and does
   * not follow the theme.
   */
  internal val `lambda$1464168497`: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        Icons.Default.CameraAlt,
        "Ubah Foto Profil",
        Modifier.size(19.dp),
        Color.White)
    }
  }

  /**
   * The tint is GarleriaPrimary, a fixed colour rather than a MaterialTheme role. This matches the
   * 18dp edit icon below.
   */
  internal val `lambda$68099246`: @Composable () -> Unit = {
    Icon(
      Icons.Default.ContentCopy,
      "Salin GARLERIA CODE",
      Modifier.size(18.dp),
      GarleriaPrimary)
  }

  internal val `lambda$-1371867354`: @Composable () -> Unit = {
    Icon(
      Icons.Default.Edit,
      "Ubah Nama",
      Modifier.size(18.dp),
      GarleriaPrimary)
  }

  /**
   * Two ProfileInfoRow calls emit stacked content around a divider. The divider keeps
   * outlineVariant's hue at 40% opacity and adds 8dp of padding above and below.
   */
  internal val `lambda$-969940907`: @Composable () -> Unit = {
    ProfileInfoRow(
      Icons.Default.Lock,
      "Enkripsi End-to-End (E2EE)",
      "Aktif (Signal Protocol)",
      "Pesan, panggilan suara, dan file diamankan secara kriptografis",
      Color(0xFF10B981))
    HorizontalDivider(
      modifier = Modifier.padding(vertical = 8.dp),
      color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
    ProfileInfoRow(
      Icons.Default.CheckCircle,
      "Perangkat Tertaut",
      "Aplikasi Android GARLERIA",
      "Sesi aktif di perangkat ini",
      GarleriaPrimary)
  }

  /**
   * The RowScope receiver lets this fit row-based slots such as a Material3 Button's content,
   * laying out the icon, an 8dp gap and the label from start to end. The null description marks
   * the icon as decorative, since the label already names the action.
   */
  internal val `lambda$608291185`: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ExitToApp, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(
      "Keluar (Sign Out)",
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold)
  }

  internal val `lambda$-1435111949`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Delete, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(
      "Hapus Akun Permanen",
      fontSize = 14.sp,
      fontWeight = FontWeight.Bold)
  }

  /**
   * Every "Batal" val in this object has the same content but is a separate instance. Replacing
   * one does not affect the others.
   */
  internal val `lambda$66521127`: @Composable RowScope.() -> Unit = {
    Text("Batal")
  }

  /**
   * Centring vertically within the Row lines the 24dp icon up with the 18sp text. The 10dp spacer
   * keeps them apart.
   */
  internal val `lambda$-1512155156`: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(
        Icons.Default.Edit,
        null,
        Modifier.size(24.dp),
        GarleriaPrimary)
      Spacer(Modifier.width(10.dp))
      Text(
        "Ubah Nama & Info Profil",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold)
    }
  }

  /**
   * Only the text is supplied; placing and styling it as a field label is left to wherever it is
   * composed.
   */
  internal val `lambda$-547889987`: @Composable () -> Unit = {
    Text("Nama Lengkap")
  }

  internal val `lambda$156363636`: @Composable () -> Unit = {
    Text("Bio / Status")
  }

  internal val `lambda$487805008`: @Composable RowScope.() -> Unit = {
    Text("Batal")
  }

  internal val `lambda$-496647467`: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(
        Icons.Default.CameraAlt,
        null,
        Modifier.size(24.dp),
        GarleriaPrimary)
      Spacer(Modifier.width(10.dp))
      Text(
        "Ubah Foto Profil",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold)
    }
  }

  /**
   * This label uses 13sp, one step smaller than the 14sp labels of the other icon-and-text rows.
   */
  internal val `lambda$-1620177732`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PhotoLibrary, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(
      "Pilih dari Galeri Perangkat",
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold)
  }

  /**
   * At 12sp this is the smallest text in the object.
   */
  internal val `lambda$-1597241983`: @Composable () -> Unit = {
    Text("https://...", fontSize = 12.sp)
  }

  internal val `lambda$1083545888`: @Composable RowScope.() -> Unit = {
    Text("Ya, Keluar", fontWeight = FontWeight.Bold)
  }

  internal val `lambda$-1826000209`: @Composable RowScope.() -> Unit = {
    Text("Batal")
  }

  /**
   * The error colour is read from MaterialTheme at composition, so it changes with the active
   * colour scheme. The 32dp size is larger than every other icon here.
   */
  internal val `lambda$536024883`: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Filled.ExitToApp,
      null,
      Modifier.size(32.dp),
      MaterialTheme.colorScheme.error)
  }

  /**
   * TextAlign.Center centres lines within the Text's own width. Where the Text sits depends on the
   * slot that hosts it.
   */
  internal val `lambda$1484514612`: @Composable () -> Unit = {
    Text(
      "Konfirmasi Keluar Akun",
      fontSize = 18.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center)
  }

  internal val `lambda$-1230259329`: @Composable RowScope.() -> Unit = {
    Text("Hapus Akun", fontWeight = FontWeight.Bold)
  }

  internal val `lambda$155161870`: @Composable RowScope.() -> Unit = {
    Text("Batal")
  }

  internal val `lambda$-1777780334`: @Composable () -> Unit = {
    Icon(
      Icons.Default.Delete,
      null,
      Modifier.size(32.dp),
      MaterialTheme.colorScheme.error)
  }

  /**
   * This reuses the label of the delete button's row, but at 18sp, bold and centred for use as a
   * heading.
   */
  internal val `lambda$-829290605`: @Composable () -> Unit = {
    Text(
      "Hapus Akun Permanen",
      fontSize = 18.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center)
  }

  /**
   * Its colour comes from GarleriaTheme rather than MaterialTheme, so it only changes when
   * GarleriaTheme's colours change.
   */
  internal val `lambda$119199124`: @Composable () -> Unit = {
    Text(
      "Apakah Anda yakin ingin menghapus akun Anda secara permanen? Seluruh data lokal, riwayat chat, dan sesi Erlang BEAM akan dihapus dari perangkat ini.",
      color = GarleriaTheme.colors.textSecondary,
      fontSize = 13.sp,
      textAlign = TextAlign.Center)
  }
}
