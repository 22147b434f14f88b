/*
 * Holds the two task-branch dialogs of a chat. CreateBranchDialog collects a title for a new
 * branch built from one message and follows the caller's BranchCreationState: an error shows under
 * the field, and the confirm button is disabled while loading. TaskBranchPanel lists
 * BranchListUiState.displayedBranches under filter chips and gives each branch a status badge from
 * the private style helper. It expands the selected branch to show the messages the caller
 * supplies. Every action goes back through callbacks; neither dialog changes branch data itself.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.local.entity.BranchEntity
import id.garleria.android.data.local.entity.BranchStatus
import id.garleria.android.data.local.entity.MessageEntity
import id.garleria.android.data.model.Message
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaTheme
import id.garleria.android.ui.viewmodel.BranchCreationState
import id.garleria.android.ui.viewmodel.BranchFilterOption
import id.garleria.android.ui.viewmodel.BranchListUiState

/** Names a new task branch that starts from [source]; [onCreate] gets the title. */
@Composable
fun CreateBranchDialog(source: Message, creationState: BranchCreationState, onCreate: (String) -> Unit, onDismiss: () -> Unit) {
    // The title is local state that resets only when the dialog leaves composition; it reaches
    // onCreate exactly as typed, blank text included.
    var title by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Buat Branch Tugas") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Dari pesan: \"${source.content}\"", fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, color = GarleriaTheme.colors.textSecondary)
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Judul branch") }, singleLine = true)
                (creationState as? BranchCreationState.Error)?.let { Text(it.errorMessage, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            }
        },
        confirmButton = { Button(onClick = { onCreate(title) }, enabled = creationState !is BranchCreationState.Loading) { Text("Buat") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}

/**
 * Builds the badge for a branch. A done branch gets the DONE label on green. Otherwise the label
 * shows progressPercent, so 40 gives "Berjalan 40%", on a 12% tint of the primary colour.
 */
private fun BranchEntity.style(done: Boolean) = if (done) {
    BranchStatusStyle(BranchStatus.DONE.label, Color(0xFFE8F5E9), Color(0xFF2E7D32))
} else {
    BranchStatusStyle("Berjalan $progressPercent%", GarleriaPrimary.copy(alpha = 0.12f), GarleriaPrimary)
}

/**
 * The chat's task branches, filtered all / active / completed. Tapping a branch shows its linked
 * messages; an active one can be marked done.
 */
@Composable
fun TaskBranchPanel(
    state: BranchListUiState,
    selectedBranchId: String?,
    branchMessages: List<MessageEntity>,
    onFilter: (BranchFilterOption) -> Unit,
    onSelect: (String?) -> Unit,
    onMarkDone: (String) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Branch Tugas") },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is selected when its option equals state.selectedFilter; tapping only
                    // reports the option, and the list changes once the caller's state does.
                    listOf(BranchFilterOption.ALL to "Semua", BranchFilterOption.ACTIVE to "Aktif", BranchFilterOption.COMPLETED to "Selesai").forEach { (option, label) ->
                        FilterChip(selected = state.selectedFilter == option, onClick = { onFilter(option) }, label = { Text(label) })
                    }
                }
                if (state.displayedBranches.isEmpty()) Text("Belum ada branch", Modifier.padding(vertical = 12.dp))
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Keyed by branch id, so ids must be unique within displayedBranches.
                    items(state.displayedBranches, key = { it.id }) { branch ->
                        val done = branch in state.completedBranches
                        val style = branch.style(done)
                        // Tapping the selected branch passes null, which collapses it; tapping
                        // another branch passes its id.
                        Column(Modifier.fillMaxWidth().clickable { onSelect(branch.id.takeIf { it != selectedBranchId }) }.padding(vertical = 8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(branch.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                Surface(shape = RoundedCornerShape(8.dp), color = style.containerColor) {
                                    Text(style.label, color = style.contentColor, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                                }
                            }
                            Text("${branch.totalMessagesCount} pesan", fontSize = 12.sp, color = GarleriaTheme.colors.textSecondary)
                            if (branch.id == selectedBranchId) {
                                // These messages are drawn as given under the selected branch,
                                // with no check of which branch they belong to.
                                branchMessages.forEach { Text("• ${it.senderName}: ${it.content}", fontSize = 12.sp) }
                                // Mark-done appears only for branches not in completedBranches.
                                if (!done) TextButton(onClick = { onMarkDone(branch.id) }) { Text("Tandai Selesai") }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } }
    )
}
