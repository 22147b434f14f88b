/*
 * Builds a broadcast from a title, a message and a set of chosen contact ids, hands it to the
 * repository, and lists the broadcast sessions under the form. The form values are kept with
 * remember, so they survive recomposition but reset when the dialog leaves composition. Recipients
 * are held as ids and turned back into users only when sending, through the current contact list.
 * Tapping a session card copies its title, text and recipients into the form so it can be sent
 * again.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.theme.GarleriaPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Sends one message to the chosen contacts and lists the broadcast sessions; selecting one fills the form with it. */
@Composable
fun BroadcastDialog(onDismiss: () -> Unit) {
    val users by ChatRepository.availableUsersFlow.collectAsState()
    val me by ChatRepository.currentUser.collectAsState()
    val history by ChatRepository.broadcastSessions.collectAsState()
    val current by ChatRepository.currentBroadcastSession.collectAsState()
    // The current user is removed, so it can never be offered or sent to as a recipient.
    val contacts = users.filter { it.id != me.id }
    var title by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // A set of ids keeps each recipient once, however often it is toggled.
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    // Remembered so the formatter is built once and not on every recomposition. The Indonesian
    // locale sets the month names.
    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("id", "ID")) }
    // The session being sent leads; once done it also stands in the history under the same id
    val sessions = listOfNotNull(current) + history.filter { it.id != current?.id }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pesan Siaran", fontWeight = FontWeight.Bold) },
        text = {
            LazyColumn(Modifier.heightIn(max = 460.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                item { OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Judul Siaran") }, singleLine = true) }
                item { OutlinedTextField(message, { message = it }, Modifier.fillMaxWidth(), label = { Text("Isi Pesan") }) }
                item { Text("Penerima", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                items(contacts, key = { it.id }) { contact ->
                    val toggle = { chosen = if (contact.id in chosen) chosen - contact.id else chosen + contact.id }
                    Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = contact.id in chosen, onCheckedChange = { toggle() })
                        Text(contact.displayName, fontSize = 13.sp)
                    }
                }
                item { Text("Riwayat Siaran", Modifier.padding(top = 8.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                // Keys must be unique. Dropping the current session's id from history above keeps
                // one card per id.
                items(sessions, key = { it.id }) { session ->
                    Card(Modifier.fillMaxWidth().testTag("broadcast_session_${session.id}")) {
                        // Date(session.createdAt) reads the value as milliseconds since the epoch.
                        // The lambda is the card's pick action, which refills the form.
                        with(SessionCardContent(dateFormat.format(Date(session.createdAt)), session) { picked ->
                            title = picked.title
                            message = picked.messageContent
                            // A recipient id missing from the current contacts stays in chosen,
                            // but it has no checkbox and the send filter leaves it out.
                            chosen = picked.recipients.map { it.user.id }.toSet()
                        }) { invoke() }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    ChatRepository.sendBroadcastMessage(title, message, contacts.filter { it.id in chosen })
                    message = ""
                    chosen = emptySet()
                },
                enabled = message.isNotBlank() && chosen.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = GarleriaPrimary),
            ) { Text("Kirim Siaran") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}
