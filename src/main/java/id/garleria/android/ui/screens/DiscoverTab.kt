/*
 * Renders the Discover tab and routes its actions into ChatRepository. DiscoverScreen collects the
 * repository's flows for partners, mini programs, stories, moments, paging and location, and keeps
 * local flags that decide which dialog or full-screen view is shown. While the screen is composed,
 * it requests the device location and writes each fix into the repository. Each change of latitude
 * or longitude starts a moment sync, and the nearby list is filtered by distance and cut to the
 * current page. The Pay screen and the camera replace the whole tab by returning early. The
 * camera's result goes to a moment post or a status story, depending on CaptureFor.
 */
package id.garleria.android.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.garleria.android.data.model.MomentPost
import id.garleria.android.data.model.StatusStory
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.data.repository.RealGpsLocationManager
import id.garleria.android.ui.components.PrivacyCameraView
import id.garleria.android.ui.components.QrCodeScannerDialog
import id.garleria.android.ui.components.StatusGridCatalogDialog
import id.garleria.android.ui.components.StickerCanvasComponent
import id.garleria.android.ui.components.UserAvatar
import id.garleria.android.ui.theme.GarleriaIcons
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.util.MediaPersistenceHelper
import java.util.Locale
import id.garleria.android.ui.screens.`ComposableSingletons$DiscoverScreenKt` as Slots

/** What the full-screen camera was opened for. */
private enum class CaptureFor { MOMENT, STATUS }

/**
 * The Discover tab: hub partners and mini programs, moments within 5 km, status stories, the QR
 * scanner and GARLERIA Pay (shown in place of the tab while open).
 */
@Composable
fun DiscoverScreen(onChatClick: (String) -> Unit, onSettingsClick: () -> Unit) {
    // Used for the location request, for toasts and for saving status images to storage.
    val context = LocalContext.current
    val partners by ChatRepository.hubPartners.collectAsState()
    val miniPrograms by ChatRepository.miniPrograms.collectAsState()
    val stories by ChatRepository.statusStories.collectAsState()
    val moments by ChatRepository.moments.collectAsState()
    val page by ChatRepository.momentsPage.collectAsState()
    val loadingMore by ChatRepository.isMomentsLoadingMore.collectAsState()
    // The latitude and longitude key both the sync effect and the remembered geofence filter, so a
    // new fix refreshes both.
    val lat by ChatRepository.userLatitude.collectAsState()
    val lon by ChatRepository.userLongitude.collectAsState()
    val locationName by ChatRepository.userLocationName.collectAsState()

    // Of these flags, showPay and captureFor replace the whole tab; the others only add dialogs on
    // top of the list.
    var showPay by remember { mutableStateOf(false) }
    var showRadar by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }
    var showStatusGrid by remember { mutableStateOf(false) }
    var showStatusComposer by remember { mutableStateOf(false) }
    // A non-null story opens the viewer dialog. It is set only from the status grid, after the
    // story has been marked as viewed.
    var viewingStory by remember { mutableStateOf<StatusStory?>(null) }
    // A non-null value shows the camera in place of the tab, and its value decides what the
    // captured file becomes.
    var captureFor by remember { mutableStateOf<CaptureFor?>(null) }
    // Both drafts live at this level, so they survive a trip through the camera; they are cleared
    // only after a post.
    var momentText by remember { mutableStateOf("") }
    var statusCaption by remember { mutableStateOf("") }
    // Held here, so the list keeps its place while Pay or the camera covers it
    val listState = rememberLazyListState()

    // The position is followed while Discover shows
    DisposableEffect(Unit) {
        // Formatting with Locale.US keeps a dot as the decimal sign whatever the device locale, so
        // -6.2 and 106.816666 become "-6.2000, 106.8167". This string is stored as the location
        // name shown under the moments heading. The callback's third argument is ignored.
        RealGpsLocationManager.requestRealDeviceLocation(context) { latitude, longitude, _ ->
            ChatRepository.setUserLocation(latitude, longitude, String.format(Locale.US, "%.4f, %.4f", latitude, longitude))
        }
        // Stopping on dispose ties the updates to this composable: they run only while Discover is
        // in composition and would otherwise keep running after the user leaves the tab.
        onDispose { RealGpsLocationManager.stopLocationUpdates() }
    }
    // Nearby moments come from the server whenever the position changes
    LaunchedEffect(lat, lon) { ChatRepository.syncMomentsFromErlang(lat, lon) }

    // The text is trimmed, and the post is flagged as a camera picture exactly when a media URL is
    // given. The draft is cleared only on success; on failure the error message is toasted and the
    // text is kept for another try.
    fun postMoment(mediaUrl: String?) {
        ChatRepository.addMoment(momentText.trim(), mediaUrl = mediaUrl, isRealPicCamera = mediaUrl != null)
            .onSuccess { momentText = "" }
            .onFailure { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
    }

    // The early return means nothing below composes while Pay is open, including the list and
    // every dialog. Because the BackHandler sits inside this branch, it is active only here, so
    // Back closes Pay instead of leaving the tab.
    if (showPay) {
        BackHandler { showPay = false }
        GarleriaPayScreen(onBackClick = { showPay = false }, onChatClick = onChatClick)
        return
    }
    // This is checked after Pay, so Pay wins if both are set. Back or the close button clears
    // captureFor, and nothing is posted.
    captureFor?.let { target ->
        BackHandler { captureFor = null }
        PrivacyCameraView(
            onCaptured = { file ->
                captureFor = null
                if (target == CaptureFor.MOMENT) {
                    postMoment(Uri.fromFile(file).toString())
                } else {
                    // A status photo is first saved under the current user's id. If
                    // saveStatusImage returns null, the story is still added, with a null image.
                    val saved = MediaPersistenceHelper.saveStatusImage(context, file, ChatRepository.currentUser.value.id)
                    ChatRepository.addStatusStory(statusCaption.trim(), saved?.toString())
                    statusCaption = ""
                    // The camera was opened from the composer, so a finished capture also closes
                    // the composer and clears its caption.
                    showStatusComposer = false
                }
            },
            onClose = { captureFor = null }
        )
        return
    }

    // Newest first, within 5 km, one page more per "load more"
    val nearby = remember(moments, lat, lon) { ChatRepository.getMomentsWithinGeofence5Km(lat, lon) }
    // The filter is rebuilt whenever the repository list or the position changes. For example, on
    // page 2 with a page size of 10, up to the first 20 nearby moments show; fewer than that shows
    // them all.
    val shown = nearby.take(page * ChatRepository.MOMENTS_PAGE_SIZE)

    // A header row sits above one lazy list that holds every section.
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Slots.`lambda$1529249484`() }
            IconButton(onClick = { showQr = true }, content = Slots.`lambda$1795305338`)
            IconButton(onClick = onSettingsClick, content = Slots.`lambda$1806819427`)
        }
        LazyColumn(
            modifier = Modifier.testTag("discover_list"),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(content = Slots.`lambda$-1466110030`)
            item(content = Slots.`lambda$518034971`)
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The four tiles share the width equally through weight(1f). The Pay tile only
                    // sets a flag, and the tab switches to Pay on the next composition.
                    QuickFeature(Icons.Default.NearMe, "Radar", Modifier.weight(1f)) { showRadar = true }
                    QuickFeature(Icons.Default.PhotoLibrary, "Status", Modifier.weight(1f)) { showStatusGrid = true }
                    QuickFeature(GarleriaIcons.TabPay, "GARLERIA Pay", Modifier.weight(1f)) { showPay = true }
                    QuickFeature(Icons.Default.QrCodeScanner, "Pindai QR", Modifier.weight(1f)) { showQr = true }
                }
            }
            // Rows are keyed by id so they keep their identity across updates. LazyColumn requires
            // these keys to be unique within the list.
            items(miniPrograms, key = { it.id }) { program ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(program.iconEmoji, fontSize = 26.sp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(program.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        Text(program.category, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    Surface(color = Color(0xFFFEF3C7), shape = RoundedCornerShape(4.dp), content = Slots.`lambda$611950070`)
                }
            }

            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Status", Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The count covers every story the repository holds, not only unviewed ones.
                    TextButton(onClick = { showStatusGrid = true }) { Text("Lihat Semua (${stories.size})") }
                    OutlinedButton(onClick = { showStatusComposer = true }) { Text("Buat Status") }
                }
            }

            item {
                Text("Momen Sekitar (5 KM)", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text("📍 $locationName", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // This field feeds both the text-only post and the camera post below.
                OutlinedTextField(
                    value = momentText,
                    onValueChange = { momentText = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    placeholder = { Text("Apa yang terjadi di sekitar Anda?") }
                )
                // The camera button stays enabled whatever the text, while the post button needs
                // non-blank text.
                Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End) {
                    IconButton(onClick = { captureFor = CaptureFor.MOMENT }) {
                        Icon(Icons.Default.CameraAlt, "Kamera Momen", tint = GarleriaPrimary)
                    }
                    Button(
                        onClick = { postMoment(null) },
                        enabled = momentText.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = GarleriaPrimary)
                    ) { Text("Posting Momen") }
                }
            }
            // This placeholder appears when no moment passes the 5 km filter.
            if (shown.isEmpty()) item { Text("Belum ada momen di sekitar Anda.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(shown, key = { it.id }) { MomentCard(it) }
            // The button appears only while the filtered list is longer than what is shown. It is
            // disabled during a load, so repeated taps cannot start overlapping loads.
            if (nearby.size > shown.size) {
                item {
                    OutlinedButton(onClick = { ChatRepository.loadNextMomentsPage() }, enabled = !loadingMore, modifier = Modifier.fillMaxWidth()) {
                        Text(if (loadingMore) "Memuat..." else "Muat Lebih Banyak")
                    }
                }
            }

            item(content = Slots.`lambda$1701652536`)
            // openChatWithPartner returns a conversation id, which is handed to onChatClick for
            // navigation.
            items(partners, key = { it.id }) { partner ->
                Card(Modifier.fillMaxWidth().clickable { onChatClick(ChatRepository.openChatWithPartner(partner)) }) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(partner.avatarUrl, partner.name, size = 44.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(partner.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text("${partner.garleriaUsername} · ${partner.category}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                        Text("Chat", color = GarleriaPrimary, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // The radar dialog has fixed content; both dismissing it and its button only clear the flag.
    if (showRadar) {
        AlertDialog(
            onDismissRequest = { showRadar = false },
            confirmButton = { TextButton(onClick = { showRadar = false }, content = Slots.`lambda$99765877`) },
            icon = Slots.`lambda$1464986491`,
            title = Slots.`lambda$571051580`,
            text = Slots.`lambda$-322883331`
        )
    }
    // The scanner closes first, and the scanned code is shown only in a toast.
    if (showQr) {
        QrCodeScannerDialog(
            onDismiss = { showQr = false },
            onCodeScanned = { code ->
                showQr = false
                Toast.makeText(context, "Kode QR: $code", Toast.LENGTH_LONG).show()
            }
        )
    }
    // Selecting a story marks it as viewed before showing it and closes the grid, so only the
    // viewer dialog stays open.
    if (showStatusGrid) {
        StatusGridCatalogDialog(
            stories = stories,
            onSelectStory = { story ->
                ChatRepository.markStoryAsViewed(story.id)
                viewingStory = story
                showStatusGrid = false
            },
            onDismiss = { showStatusGrid = false }
        )
    }
    viewingStory?.let { story ->
        AlertDialog(
            onDismissRequest = { viewingStory = null },
            confirmButton = { TextButton(onClick = { viewingStory = null }) { Text("Tutup") } },
            title = { Text(story.userName) },
            text = {
                Column {
                    // The image area appears only when the story has an image URL, cropped to a
                    // 240 dp height.
                    story.imageUrl?.let { AsyncImage(it, null, Modifier.fillMaxWidth().height(240.dp), contentScale = ContentScale.Crop) }
                    Text(story.textCaption, fontSize = 16.sp)
                }
            }
        )
    }
    if (showStatusComposer) {
        // Because it is remembered inside this branch, the sticker panel resets to hidden each
        // time the composer reopens.
        var showStickers by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showStatusComposer = false },
            title = { Text("Buat Status") },
            text = {
                Column {
                    OutlinedTextField(statusCaption, { statusCaption = it }, label = { Text("Tulis status...") })
                    Row {
                        TextButton(onClick = { showStickers = true }) { Text("Stiker") }
                        // The camera branch returns early, which hides the composer until a
                        // capture or close. showStatusComposer stays true, so a close returns the
                        // user to the composer with the caption intact.
                        TextButton(onClick = { captureFor = CaptureFor.STATUS }) { Text("Kamera") }
                    }
                    if (showStickers) {
                        // Each chosen sticker is appended to the caption text instead of replacing
                        // it.
                        StickerCanvasComponent(onStickerSelected = { statusCaption += it }, onClose = { showStickers = false })
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        ChatRepository.addStatusStory(statusCaption.trim())
                        statusCaption = ""
                        showStatusComposer = false
                    },
                    enabled = statusCaption.isNotBlank()
                ) { Text("Posting") }
            },
            dismissButton = { TextButton(onClick = { showStatusComposer = false }) { Text("Batal") } }
        )
    }
}

/**
 * The whole card is clickable. The caller passes the weight modifier, and the label is held to one
 * line so the four tiles stay the same height.
 */
@Composable
private fun QuickFeature(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    Card(modifier.clickable(onClick = onClick)) {
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(24.dp), tint = GarleriaPrimary)
            Spacer(Modifier.height(4.dp))
            Text(label, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/**
 * The location line and the image are shown only when those fields are non-null.
 */
@Composable
private fun MomentCard(post: MomentPost) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(post.authorAvatar, post.authorName, size = 36.dp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(post.authorName, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    post.location?.let { Text("📍 $it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp) }
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(post.content, fontSize = 14.sp)
            post.mediaUrl?.let {
                AsyncImage(it, null, Modifier.fillMaxWidth().padding(top = 6.dp).height(200.dp), contentScale = ContentScale.Crop)
            }
        }
    }
}
