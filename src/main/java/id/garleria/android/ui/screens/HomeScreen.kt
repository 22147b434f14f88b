/*
 * Builds the home screen: a header with profile, settings and logout actions, two tabs that switch
 * one LazyColumn between conversations and call records, and a radial quick-action ring pinned
 * over the bottom-right corner. The lists come from ChatRepository flows collected as Compose
 * state, so each emission recomposes the rows. The ring's items only raise local flags. Each flag,
 * while true, composes its dialog after the main Box, so the dialogs sit outside the layout. The
 * row composables share one time formatter and the current user's id, both supplied by HomeScreen.
 */
package id.garleria.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.model.Conversation
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.components.AddContactDialog
import id.garleria.android.ui.components.BroadcastDialog
import id.garleria.android.ui.components.MessageStatusIcon
import id.garleria.android.ui.components.PresenceAvatarWithIndicator
import id.garleria.android.ui.components.RadialCommandItem
import id.garleria.android.ui.components.RadialCommandRing
import id.garleria.android.ui.components.UserAvatar
import id.garleria.android.ui.theme.GarleriaGold
import id.garleria.android.ui.theme.GarleriaIcons
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaSecondary
import id.garleria.android.ui.theme.GarleriaTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The chat list and call log, with quick actions for a new contact, a new call and a broadcast. */
@Composable
fun HomeScreen(onChatClick: (String) -> Unit, onSettingsClick: () -> Unit, onLogout: () -> Unit, onProfileClick: () -> Unit) {
    // Captured here because ChatRepository.logout needs a Context inside the click lambda, where
    // composition locals cannot be read.
    val context = LocalContext.current
    val conversations by ChatRepository.conversations.collectAsState()
    val callRecords by ChatRepository.callRecords.collectAsState()
    val me by ChatRepository.currentUser.collectAsState()
    // Only the selected tab uses rememberSaveable, so it survives activity recreation; the ring
    // and dialog flags below use plain remember and start false again afterwards.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var ringOpen by remember { mutableStateOf(false) }
    var showAddContact by remember { mutableStateOf(false) }
    // Kept as a MutableState holder instead of a delegated var because the holder itself is handed
    // to NewCallDialog, which reads it and sets it false.
    val showNewCallDialog = remember { mutableStateOf(false) }
    var showBroadcast by remember { mutableStateOf(false) }
    // Remembered once per composition so every row shares one formatter; the 24-hour pattern
    // renders an evening time as, for example, "21:05".
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale("id", "ID")) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(GarleriaPrimary).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("GARLERIA", Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = onProfileClick) { Icon(Icons.Default.Person, "Profil", tint = Color.White) }
                IconButton(onClick = onSettingsClick) { Icon(Icons.Default.Settings, "Pengaturan", tint = Color.White) }
                // ChatRepository.logout is called first, so onLogout runs only after the
                // repository call has returned.
                IconButton(onClick = {
                    ChatRepository.logout(context)
                    onLogout()
                }) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "Keluar", tint = Color.White) }
            }
            TabRow(selectedTabIndex = tab) {
                Tab(tab == 0, { tab = 0 }, text = { Text("Obrolan") }, icon = { Icon(GarleriaIcons.TabChat, null) })
                Tab(tab == 1, { tab = 1 }, text = { Text("Panggilan") }, icon = { Icon(GarleriaIcons.TabCalls, null) })
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Each branch adds an EmptyText item only when its list is empty; items() on an
                // empty list adds nothing, so the message is then the only entry.
                if (tab == 0) {
                    if (conversations.isEmpty()) item { EmptyText("Belum ada percakapan") }
                    // Keys are conversation ids, which must be unique within the list because
                    // LazyColumn rejects duplicate keys; the keys also keep each row's state with
                    // its conversation when the list reorders.
                    items(conversations, key = { it.id }) { conv ->
                        ConversationRow(conv, me.id, timeFormat) { onChatClick(conv.id) }
                    }
                } else {
                    if (callRecords.isEmpty()) item { EmptyText("Belum ada riwayat panggilan") }
                    items(callRecords, key = { it.id }) { call -> CallRecordRow(call, timeFormat) }
                }
            }
        }
        // ringOpen is flipped only by the ring's primary button here; each item just raises its
        // own dialog flag.
        RadialCommandRing(
            isOpen = ringOpen,
            onToggleOpen = { ringOpen = !ringOpen },
            primaryContentDescription = "Aksi Cepat",
            items = listOf(
                RadialCommandItem(Icons.Default.PersonAdd, "Tambah Kontak", GarleriaPrimary) { showAddContact = true },
                RadialCommandItem(GarleriaIcons.TabCalls, "Panggilan Baru", GarleriaSecondary) { showNewCallDialog.value = true },
                RadialCommandItem(GarleriaIcons.Broadcast, "Pesan Siaran", GarleriaGold) { showBroadcast = true },
            ),
            // The ring's last item fans out up and to the right of the button; the end inset keeps it on screen
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 72.dp, bottom = 16.dp),
        )
    }

    // A successful add closes the dialog and then opens the conversation whose id the dialog
    // reports.
    if (showAddContact) {
        AddContactDialog(onDismiss = { showAddContact = false }, onContactAdded = { conversationId ->
            showAddContact = false
            onChatClick(conversationId)
        })
    }
    // NewCallDialog receives the flag itself, so its dismiss and Batal handlers can clear it.
    if (showNewCallDialog.value) NewCallDialog(showNewCallDialog)
    if (showBroadcast) BroadcastDialog(onDismiss = { showBroadcast = false })
}

@Composable
private fun EmptyText(text: String) {
    // Full width with 32 dp padding on every side, in the theme's secondary text colour.
    Text(text, Modifier.fillMaxWidth().padding(32.dp), color = GarleriaTheme.colors.textSecondary)
}

@Composable
private fun ConversationRow(conv: Conversation, meId: String, timeFormat: SimpleDateFormat, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The presence indicator follows the first member who is not the current user: members
        // [me, u2] give u2, and a conversation with no other member falls back to the conversation
        // id.
        PresenceAvatarWithIndicator(
            userId = conv.memberIds.firstOrNull { it != meId } ?: conv.id,
            avatarUrl = conv.avatarUrl,
            name = conv.name,
            size = 48.dp,
            isGroupOrTeam = conv.type != ConversationType.PRIVATE,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(conv.name, Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1)
                // lastMessageTime is taken as epoch milliseconds, and only the hour and minute are
                // shown, whatever the day.
                Text(timeFormat.format(Date(conv.lastMessageTime)), fontSize = 11.sp, color = GarleriaTheme.colors.textSecondary)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The delivery status icon appears only when the current user sent the last
                // message.
                if (conv.lastMessageSenderId == meId) MessageStatusIcon(conv.lastMessageStatus)
                // Shows the typing name followed by " sedang mengetik..." only when isTyping is
                // true and typingUserName is non-null; in every other case the last message text
                // is shown.
                Text(
                    conv.typingUserName?.takeIf { conv.isTyping }?.let { "$it sedang mengetik..." } ?: conv.lastMessage,
                    Modifier.weight(1f).padding(start = 2.dp),
                    fontSize = 13.sp,
                    color = GarleriaTheme.colors.textSecondary,
                    maxLines = 1,
                )
                // The unread badge is omitted at zero; any positive count is printed in full on a
                // circular background.
                if (conv.unreadCount > 0) {
                    Text(
                        conv.unreadCount.toString(),
                        Modifier.background(GarleriaPrimary, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
private fun CallRecordRow(call: CallRecord, timeFormat: SimpleDateFormat) {
    // The whole row and the trailing IconButton each get a click handler built from the same
    // record, from StartCallFromRecordItem and StartCallFromRecord respectively.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = StartCallFromRecordItem(call)).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(call.contactAvatar, call.contactName, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A missed call colours the contact name red; any other call uses the surface text
            // colour.
            Text(call.contactName, fontWeight = FontWeight.Bold, color = if (call.isMissed) Color(0xFFEF4444) else MaterialTheme.colorScheme.onSurface)
            // An incoming call at 08:30, for example, reads "Masuk · 08:30 · " followed by the
            // record's durationText.
            Text(
                "${if (call.isIncoming) "Masuk" else "Keluar"} · ${timeFormat.format(Date(call.timestamp))} · ${call.durationText}",
                fontSize = 12.sp,
                color = GarleriaTheme.colors.textSecondary,
            )
        }
        // CallRecordIcon(call) yields a composable function value, and the trailing () invokes it
        // as the button's content.
        IconButton(onClick = StartCallFromRecord(call)) { CallRecordIcon(call)() }
    }
}
