/*
 * Lists every available user except the signed-in one, with a voice and a video call button on
 * each row. The caller's visibility flag is shared: dismissal and Batal set it false, and each
 * call action is built with the same flag.
 */
package id.garleria.android.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.components.UserAvatar
import id.garleria.android.ui.theme.GarleriaIcons
import id.garleria.android.ui.theme.GarleriaPrimary

/** Picks a contact and starts a voice or video call with them. */
@Composable
internal fun NewCallDialog(showNewCallDialog: MutableState<Boolean>) {
    // Both flows are collected as state, so the filtered list below is rebuilt on each emission of
    // either one.
    val users by ChatRepository.availableUsersFlow.collectAsState()
    val me by ChatRepository.currentUser.collectAsState()
    val contacts = users.filter { it.id != me.id }
    AlertDialog(
        onDismissRequest = { showNewCallDialog.value = false },
        title = { Text("Panggilan Baru", fontWeight = FontWeight.Bold) },
        text = {
            if (contacts.isEmpty()) Text("Belum ada kontak")
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Rows are keyed by user id, which must be unique in the list; the column is
                // capped at 360 dp and scrolls beyond that.
                items(contacts, key = { it.id }) { contact ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(contact.avatarUrl, contact.displayName, size = 40.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(contact.displayName, Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1)
                        IconButton(onClick = StartVoiceCallAction(contact, showNewCallDialog)) {
                            Icon(GarleriaIcons.VoiceCall, contentDescription = "Panggilan Suara", tint = GarleriaPrimary)
                        }
                        IconButton(onClick = StartVideoCallAction(contact, showNewCallDialog)) {
                            Icon(GarleriaIcons.VideoCall, contentDescription = "Panggilan Video", tint = GarleriaPrimary)
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { showNewCallDialog.value = false }) { Text("Batal") } },
    )
}
