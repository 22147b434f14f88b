/*
 * Shows a small tray with a title, a close button and a row of emoji stickers. The row scrolls
 * sideways, and tapping a sticker passes its text to the caller. Picking a sticker does not close
 * the tray; closing happens only through onClose.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A fixed set, shown in this order; each string goes to onStickerSelected unchanged.
 */
private val STICKERS = listOf("😀", "😂", "😍", "🙏", "🔥", "🎉", "☕", "🍜", "🌴", "🇮🇩")

/** Sticker tray of the status composer: a tapped sticker goes to [onStickerSelected]. */
@Composable
fun StickerCanvasComponent(onStickerSelected: (String) -> Unit, onClose: () -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Stiker", Modifier.weight(1f).padding(start = 8.dp), fontWeight = FontWeight.Bold)
                IconButton(onClick = onClose, content = `ComposableSingletons$StickerCanvasComponentKt`.`lambda$-2024259059`)
            }
            // Horizontal scrolling keeps every sticker reachable when the row is wider than the
            // tray, and the scroll position is remembered across recompositions.
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                STICKERS.forEach { sticker ->
                    Text(sticker, Modifier.clickable { onStickerSelected(sticker) }.padding(6.dp), fontSize = 28.sp)
                }
            }
        }
    }
}
