/*
 * Builds the chat screen for one conversation. ChatViewModel supplies messages, search and input
 * state, and BranchViewModel supplies task branches. App-wide flows supply security states,
 * scheduled calls, audio playback and the wallpaper. Messages sit in a bottom-up LazyColumn over
 * the reversed list, so an item index is a message index; search navigation and jumping to a
 * message depend on this. Remembered local flags decide which overlay is open: message actions,
 * branch creation, the branch panel, security dialogs, media viewers or the gallery.
 */
package id.garleria.android.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import id.garleria.android.data.erlang.ChatSecurityState
import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.data.local.AppDatabase
import id.garleria.android.data.local.entity.MessageEntity
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.data.repository.ScheduledCallManager
import id.garleria.android.ui.components.CallProposalCardComponent
import id.garleria.android.ui.components.ChatInputBar
import id.garleria.android.ui.components.ChatLocalSearchBar
import id.garleria.android.ui.components.ChatMediaGallery
import id.garleria.android.ui.components.CreateBranchDialog
import id.garleria.android.ui.components.DateHeaderPill
import id.garleria.android.ui.components.FullScreenImageViewer
import id.garleria.android.ui.components.InlineDocReaderSheet
import id.garleria.android.ui.components.KeyChangedWarningDialog
import id.garleria.android.ui.components.MediaAndDocumentViewer
import id.garleria.android.ui.components.MessageBubble
import id.garleria.android.ui.components.QuickReactions
import id.garleria.android.ui.components.SecurityStatusIndicator
import id.garleria.android.ui.components.SecurityVerificationDialog
import id.garleria.android.ui.components.TaskBranchPanel
import id.garleria.android.ui.components.UserAvatar
import id.garleria.android.ui.theme.GarleriaIcons
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.batikCanvasWallpaper
import id.garleria.android.ui.viewmodel.BranchCreationState
import id.garleria.android.ui.viewmodel.BranchViewModel
import id.garleria.android.ui.viewmodel.ChatViewModel
import id.garleria.android.ui.viewmodel.ChatViewModelFactory
import kotlinx.coroutines.launch

/**
 * One conversation: header with the E2E status and call buttons, the messages (newest at the
 * bottom), search, task branches, media viewers and the input bar.
 */
@Composable
fun ChatDetailScreen(conversationId: String, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val viewModel: ChatViewModel = viewModel(factory = ChatViewModelFactory(conversationId))
    val branchViewModel: BranchViewModel = viewModel(factory = BranchViewModel.Factory)
    val uiState by viewModel.uiState.collectAsState()
    // An app-wide map keyed by conversation id; a chat with no entry is treated as NotEstablished
    // below.
    val securityStates by ErlangBackendManager.securityStates.collectAsState()
    val scheduledCalls by ScheduledCallManager.scheduledCalls.collectAsState()
    val audioState by ChatRepository.audioPlayerState.collectAsState()
    val batikConfig by ChatRepository.batikWallpaperConfig.collectAsState()
    val branchState by branchViewModel.uiState.collectAsState()
    val creationState by branchViewModel.creationState.collectAsState()
    val selectedBranchId by branchViewModel.selectedBranchId.collectAsState()
    val branchMessages by branchViewModel.currentBranchMessages.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Kept as MutableState objects rather than delegated vars because they are handed to the
    // action and handler objects below, which read and write them directly.
    val branchSourceMessage = remember { mutableStateOf<Message?>(null) }
    val showCreateBranchDialog = remember { mutableStateOf(false) }
    val selectedMessageForAction = remember { mutableStateOf<Message?>(null) }
    val viewingMediaMessage = remember { mutableStateOf<Message?>(null) }
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var showBranches by remember { mutableStateOf(false) }
    var showGallery by remember { mutableStateOf(false) }
    var showSecurityDialog by remember { mutableStateOf(false) }
    // Index into searchHits of the hit being shown, as displayed by the search bar.
    var searchHit by remember { mutableIntStateOf(0) }

    val conversation = uiState.conversation
    // The current user, used to tell one's own messages from others and recorded as the branch
    // creator.
    val me = uiState.currentUser
    val title = conversation?.name ?: "Percakapan"
    // Groups and teams both count as group chats: sender names are shown and calls go to the whole
    // group.
    val isGroup = conversation?.type == ConversationType.GROUP || conversation?.type == ConversationType.TEAM
    val securityState = securityStates[conversationId] ?: ChatSecurityState.NotEstablished
    // The list is laid out bottom-up, so its item indices are the indices in this list
    val reversedMessages = remember(uiState.messages) { uiState.messages.asReversed() }
    // Finds a message's item index in the list by id, or -1 when it is not among the current
    // messages.
    val indexOf = { msg: Message -> reversedMessages.indexOfFirst { it.id == msg.id } }
    // Hits exist only while search is open with a non-blank query; otherwise there is nothing to
    // step through.
    val searchHits = if (uiState.isSearchActive && uiState.searchQuery.isNotBlank()) uiState.filteredMessages else emptyList()
    // Remembered once because it only writes the viewing state. The jump handler is rebuilt on
    // each composition because it captures the current reversed list.
    val openMedia = remember { OpenMediaHandler(viewingMediaMessage) }
    val jumpToMessage = JumpToMessageHandler(reversedMessages, scope, listState, highlightedMessageId)

    // Tells the branch view model which chat to load, and does so again whenever the conversation
    // id changes.
    LaunchedEffect(conversationId) { branchViewModel.setChatId(conversationId) }
    // A new query starts at its newest hit
    LaunchedEffect(searchHits.map { it.id }) {
        // Five hits give index 4, the last one; no hits give 0 and nothing is scrolled.
        searchHit = searchHits.lastIndex.coerceAtLeast(0)
        // Called with this effect's own scope; it is the same kind of block that the previous and
        // next buttons pass to scope.launch.
        searchHits.lastOrNull()?.let { ScrollToNewestSearchHit(listState, indexOf(it), it, highlightedMessageId)(this) }
    }
    // One's own new message is shown at once, wherever the list was scrolled to
    LaunchedEffect(reversedMessages.firstOrNull()?.id) {
        // Keyed on the newest message id, so this runs when a message lands at the bottom. Only a
        // message from the current user forces a jump to item 0, the bottom of the reversed
        // layout.
        if (reversedMessages.firstOrNull()?.senderId == me.id) listState.scrollToItem(0)
    }
    LaunchedEffect(uiState.errorMessage) {
        // The error is cleared after it is shown, so the same message arriving again changes the
        // key and shows a new toast.
        uiState.errorMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.clearError() }
    }
    LaunchedEffect(creationState) {
        // On success the dialog closes and the state is reset, so reopening the dialog later does
        // not close it again at once.
        if (creationState is BranchCreationState.Success) {
            showCreateBranchDialog.value = false
            branchViewModel.resetCreationState()
            Toast.makeText(context, "Branch tugas dibuat", Toast.LENGTH_SHORT).show()
        }
    }
    // A group calls the whole group. A one-to-one chat calls the first member who is not the
    // current user. With no such member, the call starts with only the title and avatar.
    val call = { type: CallType ->
        val peer = conversation?.memberIds?.firstOrNull { it != me.id }
        when {
            isGroup -> ChatRepository.initiateGroupWebRTCCall(conversationId, type)
            peer != null -> ChatRepository.initiateWebRTCCall(peer, title, conversation.avatarUrl, type)
            else -> ChatRepository.startCall(title, conversation?.avatarUrl.orEmpty(), type)
        }
    }

    Column(Modifier.fillMaxSize()) {
        if (uiState.isSearchActive) {
            // Previous and next wrap around: with 3 hits, next from index 2 goes to 0, and
            // previous from 0 goes to 2.
            ChatLocalSearchBar(
                query = uiState.searchQuery,
                onQueryChange = viewModel::setSearchQuery,
                hitCount = searchHits.size,
                currentHit = searchHit,
                onPrevious = {
                    searchHit = (searchHit - 1 + searchHits.size) % searchHits.size
                    val msg = searchHits[searchHit]
                    scope.launch(block = ScrollToPreviousSearchHit(listState, indexOf(msg), msg, highlightedMessageId))
                },
                onNext = {
                    searchHit = (searchHit + 1) % searchHits.size
                    val msg = searchHits[searchHit]
                    scope.launch(block = ScrollToNextSearchHit(listState, indexOf(msg), msg, highlightedMessageId))
                },
                onClose = { viewModel.setSearchActive(false) }
            )
        } else {
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
                Column {
                    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
                        UserAvatar(conversation?.avatarUrl, title, size = 38.dp, isGroupOrTeam = isGroup)
                        Column(Modifier.weight(1f).padding(start = 8.dp)) {
                            Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Falls back to the chat title when the typer's name is not known.
                            if (uiState.isPeerTyping) {
                                Text("${uiState.typingUserName ?: title} sedang mengetik...", fontSize = 12.sp, color = GarleriaPrimary)
                            }
                        }
                        IconButton(onClick = { call(CallType.VOICE) }) { Icon(GarleriaIcons.VoiceCall, "Panggilan Suara") }
                        IconButton(onClick = { call(CallType.VIDEO) }) { Icon(GarleriaIcons.VideoCall, "Panggilan Video") }
                        Box {
                            IconButton(onClick = { menuOpen = true }) { Icon(GarleriaIcons.MoreMenu, "Menu Lainnya") }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(text = { Text("Cari Pesan") }, onClick = { menuOpen = false; viewModel.setSearchActive(true) })
                                DropdownMenuItem(text = { Text("Media & Dokumen") }, onClick = { menuOpen = false; showGallery = true })
                                DropdownMenuItem(text = { Text("Branch Tugas") }, onClick = { menuOpen = false; showBranches = true })
                            }
                        }
                    }
                    // Both the verification link and the warning set the same flag; the security
                    // state then decides which dialog appears.
                    SecurityStatusIndicator(
                        securityState = securityState,
                        isGroup = isGroup,
                        onOpenVerification = { showSecurityDialog = true },
                        onOpenWarning = { showSecurityDialog = true },
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )
                }
            }
        }

        // Only pending proposals are shown, and they are matched to this chat by the caller name
        // equalling the conversation name.
        scheduledCalls.filter { it.status == ScheduledCallManager.CallStatus.PENDING && it.callerName == conversation?.name }.forEach { proposal ->
            Box(Modifier.padding(8.dp)) {
                // Rescheduling both marks the proposal and sends the reason as a text message in
                // this chat.
                CallProposalCardComponent(
                    callerName = proposal.callerName,
                    topic = proposal.topic,
                    scheduledTime = proposal.scheduledTime,
                    onAccept = { ScheduledCallManager.updateCallStatus(proposal.callId, ScheduledCallManager.CallStatus.APPROVED) },
                    onRescheduleWithReason = { reason ->
                        ScheduledCallManager.updateCallStatus(proposal.callId, ScheduledCallManager.CallStatus.RESCHEDULED)
                        viewModel.sendTextMessage(reason)
                    },
                    onReject = { ScheduledCallManager.updateCallStatus(proposal.callId, ScheduledCallManager.CallStatus.REJECTED) }
                )
            }
        }

        // reverseLayout puts item 0, the newest message, at the bottom, which is why the list is
        // fed reversedMessages.
        LazyColumn(
            state = listState,
            reverseLayout = true,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .batikCanvasWallpaper(batikConfig, MaterialTheme.colorScheme.background.luminance() < 0.5f)
        ) {
            itemsIndexed(reversedMessages) { index, msg ->
                val isOwn = msg.senderId == me.id
                Column {
                    // The date pill sits in the same item as the first message of its day, so
                    // item indices stay message indices
                    val day = Message.formatTimestamp(msg.timestamp, "yyyyMMdd")
                    // In the reversed list, index + 1 is the older neighbour. A pill goes above a
                    // message when it is the oldest one or the previous message falls on another
                    // day; messages at 23:50 and 00:10 on consecutive days put a pill above the
                    // 00:10 one.
                    if (index == reversedMessages.lastIndex || day != Message.formatTimestamp(reversedMessages[index + 1].timestamp, "yyyyMMdd")) {
                        DateHeaderPill(dayLabel(msg.timestamp))
                    }
                    // Each callback is a small handler object that captures the message and shared
                    // state. The audio toggle passes the media duration in whole seconds, so
                    // 65,400 ms gives 65, or 18 when no duration is known.
                    MessageBubble(
                        message = msg,
                        isOwn = isOwn,
                        showSenderName = isGroup,
                        isHighlighted = highlightedMessageId.value == msg.id,
                        audioState = audioState,
                        onReply = ReplyToMessageAction(viewModel, msg),
                        onReact = ToggleReactionHandler(viewModel, msg),
                        onCreateBranch = CreateBranchAction(msg, branchSourceMessage, showCreateBranchDialog),
                        onMore = SetSelectedMessageAction(msg, selectedMessageForAction),
                        onOpenMedia = openMedia,
                        onOpenMediaUrl = OpenMediaUrlHandler(msg, viewingMediaMessage),
                        onJumpToMessage = jumpToMessage,
                        onToggleAudio = {
                            val seconds = msg.getEffectiveMediaMetadata().durationMs?.let { (it / 1000).toInt() } ?: 18
                            ChatRepository.toggleAudioPlayback(msg.id, seconds, msg.mediaUrl)
                        }
                    )
                }
                // Incoming messages that are not yet READ are reported as seen, once per message
                // id, when the lazy list composes their item.
                if (!isOwn && msg.status != MessageStatus.READ) {
                    LaunchedEffect(msg.id) { viewModel.markMessageAsSeen(msg.id) }
                }
            }
        }

        ChatInputBar(viewModel, uiState)
    }

    // Action sheet for the message chosen through a bubble's more action; every action clears that
    // selection, which closes the sheet.
    selectedMessageForAction.value?.let { msg ->
        val close = { selectedMessageForAction.value = null }
        val isOwn = msg.senderId == me.id
        AlertDialog(
            onDismissRequest = close,
            title = { Text(msg.content, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    val react = ToggleReactionHandler(viewModel, msg)
                    Row {
                        QuickReactions.forEach { emoji ->
                            Text(emoji, fontSize = 22.sp, modifier = Modifier.clickable { react(emoji); close() }.padding(6.dp))
                        }
                    }
                    MessageAction("Balas") { ReplyToMessageAction(viewModel, msg)(); close() }
                    // Copies only the text content.
                    MessageAction("Salin") { clipboard.setText(AnnotatedString(msg.content)); close() }
                    // Edit is offered only for one's own undeleted text messages, and
                    // delete-for-everyone only for one's own undeleted messages.
                    if (isOwn && msg.type == MessageType.TEXT && !msg.isDeleted) {
                        MessageAction("Edit") { viewModel.setEditingMessage(msg); close() }
                    }
                    MessageAction(if (msg.isStarred) "Hapus Bintang" else "Bintangi") { viewModel.toggleStarMessage(msg.id); close() }
                    MessageAction("Hapus untuk Saya") { viewModel.deleteMessage(msg.id, forEveryone = false); close() }
                    if (isOwn && !msg.isDeleted) {
                        MessageAction("Hapus untuk Semua") { viewModel.deleteMessage(msg.id, forEveryone = true); close() }
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Tutup") } }
        )
    }

    val branchSource = branchSourceMessage.value
    // Needs both the flag and a source message; either one alone shows nothing.
    if (showCreateBranchDialog.value && branchSource != null) {
        CreateBranchDialog(
            source = branchSource,
            creationState = creationState,
            onCreate = { branchTitle ->
                scope.launch {
                    // BranchViewModel links messages by id in Room's `messages` table, so the
                    // source message is stored there first
                    AppDatabase.getInstance(context).messageDao().insertMessage(branchSource.toEntity(conversationId))
                    // Runs after the insert in the same coroutine, so the branch links the message
                    // only once it has been stored.
                    branchViewModel.createBranch(conversationId, branchTitle, me.id, listOf(branchSource.id))
                }
            },
            onDismiss = { showCreateBranchDialog.value = false; branchViewModel.resetCreationState() }
        )
    }
    if (showBranches) {
        // Marking a branch done means setting its progress to 100.
        TaskBranchPanel(
            state = branchState,
            selectedBranchId = selectedBranchId,
            branchMessages = branchMessages,
            onFilter = branchViewModel::setFilter,
            onSelect = branchViewModel::selectBranch,
            onMarkDone = { branchViewModel.updateBranchProgress(it, 100) },
            onDismiss = { showBranches = false }
        )
    }

    if (showSecurityDialog) {
        val close = { showSecurityDialog = false }
        // Any other security state draws nothing here.
        when (securityState) {
            is ChatSecurityState.SecureEstablished -> SecurityVerificationDialog(securityState.safetyFingerprint, title, close)
            is ChatSecurityState.KeyChangedWarning ->
                KeyChangedWarningDialog(securityState.safetyFingerprint, conversationId, securityState.peerPublicKeyBase64, close)
            else -> {}
        }
    }

    viewingMediaMessage.value?.let { msg ->
        val close = { viewingMediaMessage.value = null }
        // Images open full screen, files open in the inline reader, and every other type opens in
        // the general viewer.
        when (msg.type) {
            MessageType.IMAGE -> FullScreenImageViewer(msg, close)
            MessageType.FILE -> InlineDocReaderSheet(msg, close)
            else -> MediaAndDocumentViewer(msg, close)
        }
    }
    // The gallery gets every message in the chat, not just the search hits.
    if (showGallery) ChatMediaGallery(uiState.messages) { showGallery = false }
}

/**
 * A full-width tappable text row, used for each entry of the message action sheet.
 */
@Composable
private fun MessageAction(label: String, onClick: () -> Unit) {
    Text(label, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp))
}

/** "Hari Ini", "Kemarin" or the date. */
private fun dayLabel(timestamp: Long): String {
    // Days are compared as yyyyMMdd strings; yesterday is found by subtracting 86,400,000 ms,
    // which is 24 hours, from now.
    val day = Message.formatTimestamp(timestamp, "yyyyMMdd")
    val now = System.currentTimeMillis()
    return when (day) {
        Message.formatTimestamp(now, "yyyyMMdd") -> "Hari Ini"
        Message.formatTimestamp(now - 86_400_000L, "yyyyMMdd") -> "Kemarin"
        else -> Message.formatTimestamp(timestamp, "d MMMM yyyy")
    }
}

/**
 * Maps a message to a Room row for this chat with no branch and both milestone flags false; only
 * the listed fields are copied.
 */
private fun Message.toEntity(chatId: String) = MessageEntity(
    id = id, conversationId = chatId, senderId = senderId, senderName = senderName, content = content,
    timestamp = timestamp, branchId = null, isMilestone = false, isMilestoneDone = false
)
