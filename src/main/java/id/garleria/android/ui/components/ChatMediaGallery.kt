/*
 * Shows a full-screen grid of a chat's photos, videos and documents, with tabs that filter by
 * type, and opens a tapped item in a viewer. Messages are filtered twice: first to undeleted media
 * that has a URL, then by the chosen tab. The tab result is reversed and turned into MediaItem
 * values for the grid. The viewer gets the original Message, looked up again by id in the media
 * list. The viewer is drawn after the dialog whenever viewing is set, and closing it sets viewing
 * back to null.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageType
import id.garleria.android.ui.theme.GarleriaPrimary

/** The chat's photos, videos and documents, filtered by tab; a tap opens the item in [MediaAndDocumentViewer]. */
@Composable
fun ChatMediaGallery(messages: List<Message>, onDismiss: () -> Unit) {
    // Starts on the ALL tab.
    var tab by remember { mutableStateOf(GalleryFilterTab.ALL) }
    var viewing by remember { mutableStateOf<Message?>(null) }
    // Messages that are deleted or have no mediaUrl are dropped here, so mediaUrl!! below always
    // finds a value.
    val media = messages.filter { !it.isDeleted && it.mediaUrl != null && it.type in setOf(MessageType.IMAGE, MessageType.VIDEO, MessageType.FILE) }
    // The when covers every tab, so a new GalleryFilterTab entry will not compile until it gets a
    // branch here.
    val items = media.filter {
        when (tab) {
            GalleryFilterTab.ALL -> true
            GalleryFilterTab.PHOTOS -> it.type == MessageType.IMAGE
            GalleryFilterTab.VIDEOS -> it.type == MessageType.VIDEO
            GalleryFilterTab.DOCS -> it.type == MessageType.FILE
        }
    }.asReversed().map {
        // The caption is the media file name when one is known, and the message text otherwise.
        MediaItem(
            id = it.id, url = it.mediaUrl!!, senderName = it.senderName, timestamp = it.timestamp,
            caption = it.getEffectiveMediaMetadata().fileName ?: it.content, meta = it.mediaMeta,
            isVideo = it.type == MessageType.VIDEO, durationFormatted = it.getEffectiveMediaMetadata().durationFormatted
        )
    }
    // Built from media and not from the tab result, so a document tile is recognised on every tab.
    val docIds = media.filter { it.type == MessageType.FILE }.map { it.id }.toSet()
    // usePlatformDefaultWidth = false lets the dialog take the full screen width instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss, content = closeIcon)
                    Text("Media & Dokumen", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = MaterialTheme.colorScheme.onSurface)
                }
                // The selected index is the tab's ordinal, and the tabs are drawn in entries
                // order, so the highlight always matches the chosen tab.
                TabRow(selectedTabIndex = tab.ordinal) {
                    GalleryFilterTab.entries.forEach {
                        Tab(selected = tab == it, onClick = { tab = it }, text = { Text(it.title, fontSize = 12.sp) }, icon = it.icon)
                    }
                }
                // The empty message is drawn above the grid, and the grid itself is still composed
                // with no items.
                if (items.isEmpty()) {
                    Text("Belum ada media", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Three fixed columns, each tile made square by aspectRatio(1f).
                LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize().padding(2.dp)) {
                    // Items are not keyed, so they are placed by position.
                    items(items, contentType = ItemsDefaultContentType) { item ->
                        Box(
                            Modifier.padding(2.dp).aspectRatio(1f).background(GarleriaPrimary.copy(alpha = 0.1f))
                                .clickable { viewing = media.find { it.id == item.id } },
                            contentAlignment = Alignment.Center
                        ) {
                            // Photos and videos show the image from the URL, cropped to fill the
                            // tile. Documents show an icon and their caption.
                            if (item.id !in docIds) {
                                AsyncImage(item.url, item.caption, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                // The video's duration serves as the play icon's content
                                // description.
                                if (item.isVideo) Icon(Icons.Default.PlayArrow, item.durationFormatted, tint = Color.White)
                            } else {
                                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(6.dp)) {
                                    Icon(Icons.Default.Description, null, tint = GarleriaPrimary)
                                    // The caption can be null, so an empty string is shown instead
                                    // and the text is cut after two lines.
                                    Text(item.caption.orEmpty(), fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // The viewer sits outside the Dialog. Its dismiss action clears viewing, which removes it on
    // the next recomposition.
    viewing?.let { MediaAndDocumentViewer(it) { viewing = null } }
}
