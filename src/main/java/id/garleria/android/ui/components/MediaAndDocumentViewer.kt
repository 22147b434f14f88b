package id.garleria.android.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each icon is a top-level value, so it is created once and every caller gets the same lambda
 * instance on each recomposition. The contentDescription is the Indonesian text that screen
 * readers announce, and the white tint is fixed here rather than taken from the theme.
 */
internal val closeIcon1: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Tutup",
        tint = Color.White
    )
}

internal val shareIcon1: @Composable () -> Unit = {
    Icon(
        Icons.Default.Share,
        contentDescription = "Bagikan",
        tint = Color.White
    )
}

internal val downloadIcon1: @Composable () -> Unit = {
    Icon(
        Icons.Default.Download,
        contentDescription = "Unduh",
        tint = Color.White
    )
}

internal val zoomOutIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ZoomOut,
        contentDescription = "Perkecil",
        tint = Color.White
    )
}

internal val zoomInIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ZoomIn,
        contentDescription = "Perbesar",
        tint = Color.White
    )
}

internal val closeIcon2: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Tutup",
        tint = Color.White
    )
}

internal val rotateRightIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.RotateRight,
        contentDescription = "Putar Foto",
        tint = Color.White
    )
}

/**
 * This uses the same Share glyph as shareIcon1 and differs only in its spoken label.
 */
internal val shareFotoIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Share,
        contentDescription = "Bagikan Foto",
        tint = Color.White
    )
}

/**
 * This reuses the Download glyph, so only its description tells it apart from downloadIcon1.
 */
internal val saveToGalleryIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Download,
        contentDescription = "Simpan ke Galeri",
        tint = Color.White
    )
}

internal val closeIcon3: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Tutup",
        tint = Color.White
    )
}

internal val shareIcon2: @Composable () -> Unit = {
    Icon(
        Icons.Default.Share,
        contentDescription = "Bagikan",
        tint = Color.White
    )
}

internal val downloadIcon2: @Composable () -> Unit = {
    Icon(
        Icons.Default.Download,
        contentDescription = "Unduh",
        tint = Color.White
    )
}

/**
 * The label announces a 10-second step, so it should change whenever the seek step it sits beside
 * changes.
 */
internal val rewindIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.FastRewind,
        contentDescription = "Mundur 10s",
        tint = Color.White
    )
}

internal val forwardIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.FastForward,
        contentDescription = "Maju 10s",
        tint = Color.White
    )
}
