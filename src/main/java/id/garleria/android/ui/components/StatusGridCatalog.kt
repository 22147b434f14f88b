/*
 * Shows status stories in a dialog as a three-column grid, with a close button and an empty-state
 * note. The grid uses the index-based items overload; its key, span and content type come from
 * helper objects that each look up the item in the same list. Each cell hands its story to
 * StatusStorySelectAction and draws it with StatusStoryCardContent, and all cells share one date
 * format.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import id.garleria.android.data.model.StatusStory
import java.text.SimpleDateFormat
import java.util.Locale

/** All live status stories as a grid of square cards; a tap hands the story to [onSelectStory]. */
@Composable
fun StatusGridCatalogDialog(stories: List<StatusStory>, onSelectStory: (StatusStory) -> Unit, onDismiss: () -> Unit) {
    // Remembered so the Indonesian-locale formatter is built once per composition rather than on
    // every recomposition, then passed to every card.
    val format = remember { SimpleDateFormat("dd MMM HH:mm", Locale("id", "ID")) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Katalog Status", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    IconButton(onClick = onDismiss, content = `ComposableSingletons$StatusGridCatalogDialogKt`.`lambda$-23716780`)
                }
                // The grid is still emitted after this note; with zero items it has no cells.
                if (stories.isEmpty()) Text("Belum ada status.", Modifier.padding(16.dp))
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.heightIn(max = 480.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Viewed as List<Any> because the key, span and content-type helpers take
                    // untyped items. The key casts each item back to StatusStory and uses its id,
                    // so ids must be unique within the list.
                    val items: List<Any> = stories
                    items(
                        count = items.size,
                        key = StatusGridKeyAt({ (it as StatusStory).id }, items),
                        span = StatusGridSpanAt({ GridItemSpan(1) }, items),
                        contentType = StatusGridContentTypeAt(StatusGridNullContentType, items)
                    ) { index ->
                        val story = stories[index]
                        Surface(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(onClick = StatusStorySelectAction(onSelectStory, story))
                        ) { StatusStoryCardContent(story, format) }
                    }
                }
            }
        }
    }
}
