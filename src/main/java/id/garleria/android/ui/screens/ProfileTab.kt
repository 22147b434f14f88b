/*
 * Shows the signed-in user's profile and lets them edit it or sign out. ProfileScreen reads the
 * user from ChatRepository.currentUser and redraws whenever that flow emits. Remembered flags
 * decide which dialog is open. The name and photo dialogs keep their edits in temporary states
 * that are filled when the dialog is opened. They hand those states, the shared isSaving flag and
 * the dialog's own flag to updateDisplayName or updateProfilePhoto. SaveButton draws the save
 * button for both dialogs. SignOutDialog is used twice, and in both cases confirming runs the same
 * signOut lambda: repository logout first, then the caller's onLogout.
 */
package id.garleria.android.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.components.UserAvatar
import id.garleria.android.ui.components.rememberGalleryPicker
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaTheme
import id.garleria.android.ui.screens.`ComposableSingletons$ProfileScreenKt` as Parts

/** Photos offered in the edit-photo dialog besides the gallery and a pasted URL. */
private val presetAvatarUrls: List<String> = (11..16).map { "https://i.pravatar.cc/150?img=$it" }

/** The signed-in user's profile: photo, name and bio, GARLERIA CODE, security, sign out and account deletion. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(onBackClick: () -> Unit, onLogout: () -> Unit, modifier: Modifier = Modifier, showBackButton: Boolean = true) {
    // The context is used for toasts, for the gallery picker's error messages and for
    // ChatRepository.logout.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The State is kept as well as its value because updateDisplayName and updateProfilePhoto
    // receive it; user is the value as of this composition, and every click lambda below reads
    // that value.
    val currentUser = ChatRepository.currentUser.collectAsState()
    val user = currentUser.value
    // Only the four dialog flags decide which dialog is composed, and the edit and sign-out
    // dialogs each have a separate flag.
    val showEditNameDialog = remember { mutableStateOf(false) }
    val showEditPhotoDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // One saving flag serves both edit dialogs, so a save in progress disables whichever save
    // button is shown.
    val isSaving = remember { mutableStateOf(false) }
    // These temporary values are filled when the edit buttons are clicked, not here, so edits left
    // in a dismissed dialog are replaced the next time it opens.
    val tempName = remember { mutableStateOf("") }
    val tempBio = remember { mutableStateOf("") }
    val selectedAvatarUrl = remember { mutableStateOf("") }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = Parts.`lambda$1243772571`,
                navigationIcon = { if (showBackButton) IconButton(onClick = onBackClick, content = Parts.`lambda$-122058347`) },
                actions = Parts.`lambda$-65376826`
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // BottomEnd alignment places the small edit badge over the lower right corner of the
            // 104 dp avatar.
            Box(contentAlignment = Alignment.BottomEnd) {
                UserAvatar(user.avatarUrl, user.displayName, size = 104.dp)
                // Clicking the badge first copies the current avatar URL into selectedAvatarUrl,
                // so the dialog opens with that photo marked if it is one of the presets.
                Box(
                    Modifier.size(34.dp).background(GarleriaPrimary, CircleShape).testTag("profile_edit_photo")
                        .clickable { selectedAvatarUrl.value = user.avatarUrl; showEditPhotoDialog.value = true },
                    contentAlignment = Alignment.Center
                ) { Parts.`lambda$1464168497`() }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(user.displayName, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("profile_name"))
                // The dialog fields are filled from the user shown now, just before the dialog is
                // opened.
                IconButton(
                    onClick = { tempName.value = user.displayName; tempBio.value = user.bio; showEditNameDialog.value = true },
                    modifier = Modifier.testTag("profile_edit_name"),
                    content = Parts.`lambda$-1371867354`
                )
            }
            // The bio is shown as stored, including when it is empty.
            Text(user.bio, color = GarleriaTheme.colors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("GARLERIA CODE", color = GarleriaTheme.colors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        // The code is shown through getDisplayPin, and the copy action below uses
                        // the same call, so the clipboard gets exactly the text on screen.
                        Text(user.getDisplayPin(), color = GarleriaPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    // Copying writes to the system clipboard and confirms with a short toast; it
                    // changes no state in this screen.
                    IconButton(onClick = {
                        clipboard.setText(AnnotatedString(user.getDisplayPin()))
                        Toast.makeText(context, "GARLERIA CODE disalin", Toast.LENGTH_SHORT).show()
                    }, content = Parts.`lambda$68099246`)
                }
            }
            Spacer(Modifier.height(12.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) { Parts.`lambda$-969940907`() }
            }
            Spacer(Modifier.height(20.dp))
            // Sign out only opens the confirmation dialog; logging out happens in signOut when the
            // user confirms.
            OutlinedButton(onClick = { showLogoutDialog.value = true }, Modifier.fillMaxWidth(), content = Parts.`lambda$608291185`)
            Spacer(Modifier.height(8.dp))
            // Account deletion also only opens a confirmation dialog, drawn in the error colour.
            Button(
                onClick = { showDeleteDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                content = Parts.`lambda$-1435111949`
            )
        }
    }

    // The dialog stays composed while the flag is true, so closing it after a save depends on the
    // flag passed to updateDisplayName.
    if (showEditNameDialog.value) {
        AlertDialog(
            onDismissRequest = { showEditNameDialog.value = false },
            confirmButton = {
                SaveButton(isSaving, "profile_save_name") {
                    // The name is trimmed before it is checked, so an entry of "   " becomes ""
                    // and is rejected.
                    val cleanName = tempName.value.trim()
                    if (cleanName.isEmpty()) {
                        // When the name is rejected, the dialog stays open with its text
                        // unchanged.
                        Toast.makeText(context, "Nama tidak boleh kosong", Toast.LENGTH_SHORT).show()
                    } else {
                        // The bio is passed as the State holding the raw field text, without
                        // trimming, unlike the name.
                        updateDisplayName(cleanName, context, isSaving, tempBio, currentUser, showEditNameDialog)
                    }
                }
            },
            dismissButton = { TextButton(onClick = { showEditNameDialog.value = false }, content = Parts.`lambda$66521127`) },
            title = Parts.`lambda$-1512155156`,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(tempName.value, { tempName.value = it }, Modifier.testTag("profile_name_field"), label = Parts.`lambda$-547889987`, singleLine = true)
                    OutlinedTextField(tempBio.value, { tempBio.value = it }, label = Parts.`lambda$156363636`)
                }
            }
        )
    }

    // The picker is remembered inside this if block, so it exists only while the photo dialog is
    // open and is created again each time the dialog opens.
    if (showEditPhotoDialog.value) {
        // A picked image replaces selectedAvatarUrl with its URI string, and that string then
        // shows in the URL field below.
        val openGallery = rememberGalleryPicker(
            onImageSelected = { uri -> selectedAvatarUrl.value = uri.toString() },
            onError = { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        )
        AlertDialog(
            onDismissRequest = { showEditPhotoDialog.value = false },
            confirmButton = {
                SaveButton(isSaving, "profile_save_photo") {
                    // The photo is saved without an emptiness check, unlike the name, and the
                    // current selectedAvatarUrl is passed as it stands.
                    updateProfilePhoto(context, isSaving, currentUser, selectedAvatarUrl, showEditPhotoDialog)
                }
            },
            dismissButton = { TextButton(onClick = { showEditPhotoDialog.value = false }, content = Parts.`lambda$487805008`) },
            title = Parts.`lambda$-496647467`,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Lazy-list keys must be unique; the key lookup gets an identity selector
                        // over the preset URLs, which differ only in their image number.
                        items(
                            count = presetAvatarUrls.size,
                            key = ProfileScreenKeyLookup({ it }, presetAvatarUrls),
                            contentType = ProfileScreenContentTypeLookup(ProfileScreenDefaultContentType, presetAvatarUrls)
                        ) { index ->
                            val url = presetAvatarUrls[index]
                            // Only an exact string match marks a preset, so a pasted URL equal to
                            // a preset marks it too, while a gallery URI matches none.
                            val chosen = url == selectedAvatarUrl.value
                            // The background colour and then the 3 dp padding form a ring around
                            // the avatar, drawn in the primary colour when the avatar is chosen.
                            UserAvatar(
                                url, "Avatar ${index + 1}",
                                Modifier.background(if (chosen) GarleriaPrimary else MaterialTheme.colorScheme.surface, CircleShape).padding(3.dp)
                                    .clickable(onClick = SelectAvatarUrlAction(url, selectedAvatarUrl)),
                                size = 52.dp
                            )
                        }
                    }
                    OutlinedButton(onClick = openGallery, Modifier.fillMaxWidth(), content = Parts.`lambda$-1620177732`)
                    // The field edits selectedAvatarUrl directly, so typing, picking a preset or
                    // choosing from the gallery all replace one shared value.
                    OutlinedTextField(
                        selectedAvatarUrl.value, { selectedAvatarUrl.value = it }, Modifier.fillMaxWidth(),
                        placeholder = Parts.`lambda$-1597241983`, singleLine = true
                    )
                }
            }
        )
    }

    // Local logout runs before onLogout, so the repository is already cleared when the caller
    // navigates away; both dialogs below confirm with this lambda.
    val signOut = { ChatRepository.logout(context); onLogout() }
    SignOutDialog(
        showLogoutDialog, Parts.`lambda$1083545888`, Parts.`lambda$-1826000209`, Parts.`lambda$536024883`, Parts.`lambda$1484514612`,
        { Text("Sesi Anda di perangkat ini akan diakhiri. Anda perlu masuk kembali untuk membuka chat.", fontSize = 13.sp) }, signOut
    )
    // The account has no server-side deletion: what the dialog names (local data, chats and the Erlang
    // session on this device) is what signing out clears
    SignOutDialog(
        showDeleteDialog, Parts.`lambda$-1230259329`, Parts.`lambda$155161870`, Parts.`lambda$-1777780334`, Parts.`lambda$-829290605`,
        Parts.`lambda$119199124`, signOut
    )
}

/** A confirmation shown while [show], whose error-coloured [confirm] button runs [onConfirm]. */
@Composable
private fun SignOutDialog(
    show: MutableState<Boolean>,
    confirm: @Composable RowScope.() -> Unit,
    dismiss: @Composable RowScope.() -> Unit,
    icon: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    onConfirm: () -> Unit
) {
    // While hidden, nothing is composed, including the dialog's content lambdas.
    if (!show.value) return
    // Confirm sets the flag to false before it calls onConfirm, so the dialog is closed even when
    // onConfirm navigates away from the screen.
    AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = {
            Button(
                onClick = { show.value = false; onConfirm() },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                content = confirm
            )
        },
        dismissButton = { TextButton(onClick = { show.value = false }, content = dismiss) },
        icon = icon,
        title = title,
        text = text
    )
}

/** "Simpan", or a spinner while [isSaving]. */
@Composable
private fun SaveButton(isSaving: MutableState<Boolean>, tag: String, onClick: () -> Unit) {
    // The button is disabled while isSaving is true, which blocks a second submit until the save
    // finishes.
    Button(onClick = onClick, enabled = !isSaving.value, modifier = Modifier.testTag(tag)) {
        if (isSaving.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Simpan")
    }
}
