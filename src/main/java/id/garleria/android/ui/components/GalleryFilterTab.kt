/*
 * Defines the four gallery filter tabs, each with a display title and an 18 dp icon. Every icon
 * passes a null content description, so any spoken label for a tab has to come from its title.
 * Reading icon outside composition fails, because it must be invoked from composable code.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * icon is a composable lambda, so it can only be invoked during composition.
 */
enum class GalleryFilterTab(val title: String, val icon: @Composable () -> Unit) {
    ALL("Semua", { Icon(Icons.Default.Apps, null, Modifier.size(18.dp)) }),
    PHOTOS("Foto", { Icon(Icons.Default.Photo, null, Modifier.size(18.dp)) }),
    VIDEOS("Video", { Icon(Icons.Default.Videocam, null, Modifier.size(18.dp)) }),
    DOCS("Dokumen", { Icon(Icons.Default.Description, null, Modifier.size(18.dp)) })
}
