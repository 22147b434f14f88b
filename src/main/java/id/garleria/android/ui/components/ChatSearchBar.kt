/*
 * Keeps no state of its own. The query, hit count and current hit come in as parameters, and every
 * edit or button press goes out through a callback, so the caller decides how hits are found and
 * where previous and next lead.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.ui.theme.GarleriaTheme

/**
 * Search inside the open chat: the query field, "n/m" for the current hit, previous/next and
 * close. [currentHit] is 0-based; with no hits the counter reads "0/0".
 */
@Composable
fun ChatLocalSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    hitCount: Int,
    currentHit: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
        // Vertical centring lines up the icons, the field and the counter, which differ in height.
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = `ComposableSingletons$ChatLocalSearchBarKt`.`lambda$193102042`)
            // Modifier.weight(1f) gives the field all the width the close button, counter and
            // arrows leave. The clear icon exists only while the query is non-empty, and it
            // empties the query through onQueryChange("") rather than locally.
            TextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f).testTag("chat_search_field"),
                placeholder = { Text("Cari dalam percakapan...", fontSize = 14.sp) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { onQueryChange("") }, content = `ComposableSingletons$ChatLocalSearchBarKt`.`lambda$_1625220385`) }
                } else null,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent
                )
            )
            // currentHit is shown 1-based: hitCount 5 with currentHit 2 reads "3/5", and hitCount
            // 0 reads "0/0" whatever currentHit holds.
            Text(
                if (hitCount == 0) "0/0" else "${currentHit + 1}/$hitCount",
                fontSize = 12.sp,
                color = GarleriaTheme.colors.textSecondary
            )
            // Both arrows are disabled at zero hits, so onPrevious and onNext fire only when there
            // is at least one hit to move to.
            IconButton(onClick = onPrevious, enabled = hitCount > 0, content = `ComposableSingletons$ChatLocalSearchBarKt`.`lambda$1990592080`)
            IconButton(onClick = onNext, enabled = hitCount > 0, content = `ComposableSingletons$ChatLocalSearchBarKt`.`lambda$2111974727`)
        }
    }
}
