/*
 * Renders one chat message as a bubble. A system message becomes a date pill and stops there. Any
 * other message gets a rounded surface on the sender's side, with an optional sender name, reply
 * quote, media, text, and a footer with star, edited mark, time and status. Reactions sit in a
 * strip under the bubble. A long press opens a dropdown anchored in the same Box as the bubble,
 * and each action closes the menu before running its callback. Media layout is split into
 * MessageMedia, which picks a layout by type and follows the data saver setting for each message.
 * Apart from the menu flag and the tap-to-load flag, everything is left to callbacks.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.garleria.android.data.model.Message
import id.garleria.android.data.model.MessageType
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaTheme

/** Quick reactions offered on a message. */
internal val QuickReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * One chat message: quoted reply (tap jumps to it), media, text, time with status, reactions.
 * A long press opens the context menu (react, "Branch Tugas", "Balas", "Lainnya").
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: Message,
    isOwn: Boolean,
    showSenderName: Boolean,
    isHighlighted: Boolean,
    audioState: ChatRepository.AudioPlayerState,
    onReply: () -> Unit,
    onReact: (String) -> Unit,
    onCreateBranch: () -> Unit,
    onMore: () -> Unit,
    onOpenMedia: (Message) -> Unit,
    onOpenMediaUrl: (String) -> Unit,
    onJumpToMessage: (String) -> Unit,
    onToggleAudio: () -> Unit
) {
    // A system message shows only its content as a pill. The early return skips the menu, the
    // reactions and all remembered state.
    if (message.type == MessageType.SYSTEM) {
        DateHeaderPill(text = message.content)
        return
    }
    // The menu flag is local, so an open menu belongs to this bubble alone.
    var menuOpen by remember { mutableStateOf(false) }
    val colors = GarleriaTheme.colors
    // The highlight fills the full row width behind the bubble and is transparent otherwise.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isHighlighted) GarleriaPrimary.copy(alpha = 0.18f) else Color.Transparent)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start
    ) {
        // The bubble and the menu share this Box, so the dropdown opens anchored to the bubble.
        Box {
            // The bubble is at most 290 dp wide. A plain tap does nothing, and only a long press
            // opens the menu.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = if (isOwn) colors.bubbleOut else colors.bubbleIn,
                shadowElevation = 1.dp,
                modifier = Modifier
                    .widthIn(max = 290.dp)
                    .combinedClickable(onClick = {}, onLongClick = { menuOpen = true })
            ) {
                Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                    // The sender name appears only when the caller asks for it and the message is
                    // not your own.
                    if (showSenderName && !isOwn) {
                        Text(message.senderName, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = GarleriaPrimary)
                    }
                    // A quote appears only when the message has a replyToId and is not deleted.
                    // Tapping it passes that id to onJumpToMessage.
                    if (message.replyToId != null && !message.isDeleted) {
                        ReplyQuote(message) { onJumpToMessage(message.replyToId) }
                    }
                    // A deleted message shows only its content in italics, with no media. The
                    // reaction strip below is hidden for it as well.
                    if (message.isDeleted) {
                        Text(message.content, fontStyle = FontStyle.Italic, color = colors.textSecondary, fontSize = 14.sp)
                    } else {
                        MessageMedia(message, audioState, onOpenMedia, onOpenMediaUrl, onToggleAudio)
                        // The text is skipped for files, because MessageMedia already shows the
                        // file name, falling back to this same content.
                        if (message.content.isNotBlank() && message.type != MessageType.FILE) {
                            Text(message.content, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                        }
                    }
                    // The footer is aligned to the end of the bubble, whichever side the bubble is
                    // on.
                    Row(
                        modifier = Modifier.align(Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (message.isStarred) {
                            Icon(Icons.Default.Star, "Berbintang", Modifier.size(12.dp), tint = Color(0xFFFFB300))
                        }
                        // The edited label is hidden once a message is deleted.
                        if (message.isEdited && !message.isDeleted) {
                            Text("diedit", fontSize = 10.sp, color = colors.textSecondary)
                        }
                        Text(message.formattedTime, fontSize = 10.sp, color = colors.textSecondary)
                        // The delivery status icon is shown only on your own messages.
                        if (isOwn) MessageStatusIcon(status = message.status)
                    }
                }
            }
            // The menu opens on a long press and closes on an outside tap or after any action.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    // Each emoji closes the menu, then passes the emoji to onReact.
                    QuickReactions.forEach { emoji ->
                        Text(emoji, fontSize = 20.sp, modifier = Modifier
                            .clickable { menuOpen = false; onReact(emoji) }
                            .padding(6.dp))
                    }
                }
                // Each item clears menuOpen before its callback, so the menu is already hidden
                // whatever the callback then shows.
                DropdownMenuItem(
                    text = `ComposableSingletons$MessageBubbleKt`.`lambda$885884343`,
                    leadingIcon = `ComposableSingletons$MessageBubbleKt`.`lambda$157566842`,
                    onClick = { menuOpen = false; onCreateBranch() }
                )
                DropdownMenuItem(
                    text = `ComposableSingletons$MessageBubbleKt`.`lambda$1898917678`,
                    leadingIcon = `ComposableSingletons$MessageBubbleKt`.`lambda$2065468465`,
                    onClick = { menuOpen = false; onReply() }
                )
                DropdownMenuItem(
                    text = `ComposableSingletons$MessageBubbleKt`.`lambda$-316407505`,
                    leadingIcon = `ComposableSingletons$MessageBubbleKt`.`lambda$-149856718`,
                    onClick = { menuOpen = false; onMore() }
                )
            }
        }
        // Reactions are grouped by emoji with one chip per emoji showing a count. For example, 👍,
        // 👍, ❤️ give "👍 2" then "❤️ 1", in the order each emoji first appears. Tapping a chip
        // sends that emoji to onReact again.
        if (message.reactions.isNotEmpty() && !message.isDeleted) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                message.reactions.groupBy { it.emoji }.forEach { (emoji, list) ->
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        modifier = Modifier.clickable { onReact(emoji) }
                    ) {
                        Text("$emoji ${list.size}", fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                    }
                }
            }
        }
    }
}

/**
 * The quote is clipped before the background and click area are added, so both the fill and the
 * press effect keep the rounded shape. The inner padding comes after clickable, so the padded area
 * can be tapped too.
 */
@Composable
private fun ReplyQuote(message: Message, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(bottom = 4.dp)
            .testTag("reply_quote")
            .clip(RoundedCornerShape(8.dp))
            .background(GarleriaPrimary.copy(alpha = 0.08f))
            .clickable(onClick = onClick)
            .padding(6.dp)
    ) {
        // A thin accent bar down the left edge of the quote.
        Box(Modifier.width(3.dp).height(32.dp).background(GarleriaPrimary))
        Spacer(Modifier.width(6.dp))
        Column {
            // The sender and content of the quote may be null, so empty text is shown and the row
            // keeps its shape.
            Text(message.replyToSender.orEmpty(), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = GarleriaPrimary)
            Text(
                message.replyToContent.orEmpty(),
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = GarleriaTheme.colors.textSecondary
            )
        }
    }
}

/**
 * Draws the message's media by type. A message with no mediaUrl returns before anything is drawn,
 * including the caption at the end.
 */
@Composable
private fun MessageMedia(
    message: Message,
    audioState: ChatRepository.AudioPlayerState,
    onOpenMedia: (Message) -> Unit,
    onOpenMediaUrl: (String) -> Unit,
    onToggleAudio: () -> Unit
) {
    val url = message.mediaUrl ?: return
    val meta = message.getEffectiveMediaMetadata()
    // With the data saver's media auto-load off, a photo or video loads only once it is tapped
    val dataSaver by ChatRepository.extremeDataSaverConfig.collectAsState()
    // The flag is keyed by message.id, so when a lazy list reuses this slot for another message,
    // that message starts unloaded again.
    var tappedToLoad by remember(message.id) { mutableStateOf(false) }
    when (message.type) {
        // A video uses its thumbnail URL when there is one and the media URL otherwise. A tap on
        // the loaded image calls onOpenMedia.
        MessageType.IMAGE, MessageType.VIDEO -> Box(contentAlignment = Alignment.Center) {
            // The placeholder appears only while the saver's auto-load is off and this message has
            // not been tapped. One tap loads it for as long as this message stays in composition.
            if (dataSaver.disableMediaAutoLoad && !tappedToLoad) Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
                modifier = Modifier
                    .size(220.dp, 160.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.15f))
                    .clickable { tappedToLoad = true }
                    .testTag("media_tap_to_load")
            ) {
                Icon(Icons.Default.Download, null, Modifier.size(32.dp))
                Text(if (message.type == MessageType.VIDEO) "Ketuk untuk memuat video" else "Ketuk untuk memuat foto", fontSize = 12.sp)
            } else AsyncImage(
                model = if (message.type == MessageType.VIDEO) meta.thumbnailUrl ?: url else url,
                contentDescription = if (message.type == MessageType.VIDEO) "Video" else "Foto",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(220.dp, 160.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.15f))
                    .clickable { onOpenMedia(message) }
            )
            // The play icon is drawn over both the placeholder and the loaded thumbnail.
            if (message.type == MessageType.VIDEO) {
                Icon(Icons.Default.PlayArrow, null, Modifier.size(40.dp), tint = Color.White)
            }
        }
        // A document tap passes the raw URL to onOpenMediaUrl, whereas photos and videos pass the
        // whole message to onOpenMedia.
        MessageType.FILE -> Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.clickable { onOpenMediaUrl(url) }.padding(vertical = 4.dp)
        ) {
            Icon(Icons.Default.Description, "Dokumen", Modifier.size(32.dp), tint = GarleriaPrimary)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(meta.fileName ?: message.content, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The file size is shown when known, and an empty line otherwise.
                Text(meta.fileSizeFormatted.orEmpty(), fontSize = 11.sp, color = GarleriaTheme.colors.textSecondary)
            }
        }
        MessageType.VOICE -> {
            // The pause icon shows only when the player is on this message and playing.
            val playing = audioState.messageId == message.id && audioState.isPlaying
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.width(220.dp)) {
                IconButton(onClick = onToggleAudio) {
                    Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, if (playing) "Jeda" else "Putar")
                }
                // Progress shows only while the player is on this message, and every other voice
                // note shows 0.
                LinearProgressIndicator(
                    progress = { if (audioState.messageId == message.id) audioState.progress else 0f },
                    modifier = Modifier.weight(1f),
                    color = GarleriaPrimary
                )
                Spacer(Modifier.width(6.dp))
                // The duration comes from the metadata, falling back to mediaMeta and then to an
                // empty string.
                Text(meta.durationFormatted ?: message.mediaMeta.orEmpty(), fontSize = 11.sp)
            }
        }
        else -> {}
    }
    // The mediaMeta caption is added under photos and videos only, and only when it is set.
    if (message.type == MessageType.IMAGE || message.type == MessageType.VIDEO) {
        message.mediaMeta?.let { Text(it, fontSize = 10.sp, color = GarleriaTheme.colors.textSecondary) }
    }
}
