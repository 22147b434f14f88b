/*
 * Holds fixed composable content for a full-screen image viewer: white icons for the close, save
 * and share actions, and the loading and error content for a Coil SubcomposeAsyncImage. Each
 * property is a lambda created once with the object and reused wherever it is referenced.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

internal object `ComposableSingletons$FullScreenImageViewerKt` {
  /**
   * The AutoMirrored arrow flips direction in right-to-left layouts.
   */
  val `lambda$847621030`: @Composable () -> Unit = {
      Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Tutup",
        tint = Color.White)
  }

  /**
   * White tint matches the other action icons in this object.
   */
  val `lambda$1206659256`: @Composable () -> Unit = {
      Icon(
        Icons.Default.Download, contentDescription = "Simpan Media", tint = Color.White
      )
  }

  val `lambda$1218570095`: @Composable () -> Unit = {
      Icon(
        Icons.Default.Share,
        contentDescription = "Bagikan",
        tint = Color.White)
  }

  /**
   * Centres a 36 dp white spinner in a box that fills the space given to the image, whatever
   * loading state is passed in.
   */
  val `lambda$_1149460939`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) ->
      Unit =
      @Composable { state ->
          Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
          ) {
              CircularProgressIndicator(
                modifier = Modifier.size(36.dp), color = Color.White
              )
          }
      }

  /**
   * Fills the image area with a centred column of icon, gap and caption, and shows the same
   * content for any error state.
   */
  val `lambda$_1983949761`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) ->
      Unit =
      @Composable { err ->
          Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
              // Icon and caption share white at 0.7 alpha, so both appear dimmer than the
              // full-white action icons.
              Icon(
                Icons.Default.Refresh,
                contentDescription = "Gagal memuat",
                modifier = Modifier.size(32.dp),
                tint = Color.White.copy(alpha = 0.7f)
              )
              // Adds an 8 dp gap between the icon and the caption.
              Spacer(modifier = Modifier.size(8.dp))
              Text(
                "Gagal memuat media",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp)
          }
      }
}
