/*
 * Searches the repository's user list and lists the matches to open a chat with, offers an invite
 * when nothing matches, and shows the contact requests other users sent, all in one alert dialog.
 * The three repository flows are collected as state, so a new user, a changed current user or a
 * new request recomposes the list without reopening the dialog. Typing only changes query;
 * filtering runs on searched, which changes only when the search button or the clear icon is
 * pressed. The invite row passes the conversation id from the repository to onContactAdded, and
 * the match and request rows get the same callback.
 */
package id.garleria.android.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.theme.GarleriaPrimary

/**
 * Find a user by name, username or ID and start a chat, or invite an ID the directory doesn't hold;
 * accept or decline the invites others sent. [onContactAdded] gets the conversation id.
 */
@Composable
fun AddContactDialog(onDismiss: () -> Unit, onContactAdded: (String) -> Unit) {
    val singletons = `ComposableSingletons$AddContactManualDialogKt`
    val context = LocalContext.current
    // The user list can include the current user, so the filter below drops any entry whose id
    // equals me.id.
    val users by ChatRepository.availableUsersFlow.collectAsState()
    val me by ChatRepository.currentUser.collectAsState()
    val requests by ChatRepository.pendingContactRequests.collectAsState()
    // query is the live text in the field and searched is the last submitted term, so typing alone
    // never re-runs the filter.
    var query by remember { mutableStateOf("") }
    var searched by remember { mutableStateOf("") }
    // A user matches only when searched is not blank, the user is not the current user, and the
    // term appears, ignoring case, in display name, username, id or phone. For example, "adi"
    // matches the username "Hadi". Before the first search, searched is empty, so found is empty
    // and no results show.
    val found = users.filter { u ->
        searched.isNotBlank() && u.id != me.id && listOf(u.displayName, u.username, u.id, u.phone).any { it.contains(searched, ignoreCase = true) }
    }
    // Invites this user sent wait in the same list; only the ones sent to them are answered here
    val incoming = requests.filter { it.senderId != me.id }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Box(Modifier.size(52.dp).background(GarleriaPrimary.copy(alpha = 0.12f), CircleShape)) { singletons.`lambda$295848923`() } },
        title = { Text("Tambah Kontak", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The clear icon resets both query and searched, so the old results and the invite
                // row go away with the text.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = singletons.`lambda$-1194785460`,
                    leadingIcon = singletons.`lambda$-1330812757`,
                    trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = ""; searched = "" }, content = singletons.`lambda$1043148562`) },
                    singleLine = true,
                )
                // The button is enabled only for non-blank text, and a trimmed non-blank text is
                // never blank, so a search from here always sets a real term.
                Button(
                    onClick = { searched = query.trim() },
                    enabled = query.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = GarleriaPrimary),
                ) { singletons.`lambda$-1628154470`() }
                // One lazy column holds, in order, the matches, the invite row and then the
                // request header with its requests. It is capped at 320 dp and scrolls beyond
                // that.
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Rows are keyed by user id. A lazy list throws when two items share a key, so
                    // the ids in found must be unique.
                    items(found, key = { it.id }) { user ->
                        Box(Modifier.clickable(onClick = ConnectContactAction(user, context, onContactAdded))) { UserInfoRow(user) }
                    }
                    // The invite row appears only after a search that found no one. The exact
                    // searched text is used as the target id.
                    if (searched.isNotBlank() && found.isEmpty()) {
                        item {
                            Row(Modifier.fillMaxWidth().padding(10.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                                Text("ID: $searched", Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                // Sends the invite, shows a toast and passes the returned
                                // conversation id on. The dialog does not close itself here, so
                                // the caller decides in onContactAdded whether to close it.
                                Surface(
                                    onClick = {
                                        val convId = ChatRepository.sendContactInviteToUser(searched)
                                        Toast.makeText(context, "Undangan terkirim ke $searched", Toast.LENGTH_SHORT).show()
                                        onContactAdded(convId)
                                    },
                                    shape = RoundedCornerShape(20.dp),
                                    color = GarleriaPrimary,
                                    content = singletons.`lambda$-1308290808`,
                                )
                            }
                        }
                    }
                    // The header appears only when there is at least one incoming request.
                    if (incoming.isNotEmpty()) {
                        item { Text("Permintaan Pertemanan", Modifier.padding(top = 8.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    }
                    // Request rows are keyed by requestId, so the ids in incoming must be unique.
                    items(incoming, key = { it.requestId }) { request -> AddContactManualRow(request, context, onContactAdded) }
                }
            }
        },
        confirmButton = singletons.`lambda$775564806`,
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.`lambda$778885`) },
    )
}
