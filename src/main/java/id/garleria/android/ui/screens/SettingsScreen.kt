/*
 * Shows the settings list, where each section reads one ChatRepository StateFlow and writes
 * changes straight back through a repository setter. Theme, batik and storage choices are saved by
 * copying the collected value with one field changed. The data saver instead goes through its own
 * toggle call. Auto-reply rules and webhooks are keyed lazy items whose content comes from shared
 * item composables. Each section's add button opens a TwoFieldDialog whose saved pair goes to the
 * repository. Sign out here has no confirmation step.
 */
package id.garleria.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.AppThemeMode
import id.garleria.android.data.model.AutoReplyRule
import id.garleria.android.data.model.WebhookConfig
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.components.AutoReplyItemsKeyLookup
import id.garleria.android.ui.components.AutoReplyItemsNoContentType
import id.garleria.android.ui.components.AutoReplyRuleItemContent
import id.garleria.android.ui.components.UserAvatar
import id.garleria.android.ui.components.WebhookItemContent
import id.garleria.android.ui.components.WebhookItemContentTypeLambda
import id.garleria.android.ui.components.WebhookItemKeyLambda
import id.garleria.android.ui.components.WebhooksTabDefaultContentType
import id.garleria.android.ui.theme.BatikOpacity
import id.garleria.android.ui.theme.BatikPalette
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaTheme

/** Settings: profile, theme and batik wallpaper, storage and data saver, auto-replies, webhooks and sign out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onNavigateBack: () -> Unit, onLogout: () -> Unit, onNavigateToProfile: () -> Unit) {
    // The context is passed to ChatRepository.logout and to each webhook item.
    val context = LocalContext.current
    // Each delegated collectAsState recomposes the screen when its flow emits, so every row shows
    // the repository's latest value.
    val user by ChatRepository.currentUser.collectAsState()
    val themeMode by ChatRepository.themeMode.collectAsState()
    val batik by ChatRepository.batikWallpaperConfig.collectAsState()
    val storage by ChatRepository.storagePolicy.collectAsState()
    val dataSaver by ChatRepository.extremeDataSaverConfig.collectAsState()
    val rules by ChatRepository.autoReplyRules.collectAsState()
    val webhooks by ChatRepository.webhooks.collectAsState()
    val showAddRule = remember { mutableStateOf(false) }
    val showAddWebhook = remember { mutableStateOf(false) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Pengaturan", fontSize = 19.sp, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") } }
        )
    }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            item {
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onNavigateToProfile).padding(16.dp).testTag("settings_profile"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    UserAvatar(user.avatarUrl, user.displayName, size = 52.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(user.displayName, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(user.bio, color = GarleriaTheme.colors.textSecondary, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
            item { SectionTitle("Tema Aplikasi") }
            // One radio row is drawn per theme mode; a row is selected when its mode equals the
            // collected themeMode, and tapping it saves that mode at once.
            items(AppThemeMode.entries.size) { i ->
                val mode = AppThemeMode.entries[i]
                ChoiceRow(mode.title, mode.description, mode == themeMode, "theme_${mode.name}") { ChatRepository.setThemeMode(mode) }
            }
            item {
                SectionTitle("Wallpaper Batik")
                // Toggling saves a copy of the batik config as collected in this composition, with
                // only isEnabled changed.
                SwitchRow("Motif batik di latar chat", batik.isEnabled, "batik_enabled") {
                    ChatRepository.setBatikWallpaperConfig(batik.copy(isEnabled = it))
                }
            }
            // The palette and opacity rows exist in the list only while batik is on, so turning it
            // off removes them but keeps their saved values in the config.
            if (batik.isEnabled) {
                items(BatikPalette.entries.size) { i ->
                    val palette = BatikPalette.entries[i]
                    ChoiceRow(palette.title, palette.description, palette == batik.palette, "batik_${palette.name}") {
                        ChatRepository.setBatikWallpaperConfig(batik.copy(palette = palette))
                    }
                }
                items(BatikOpacity.entries.size) { i ->
                    val opacity = BatikOpacity.entries[i]
                    // Opacity rows pass a null description, so ChoiceRow draws only their label.
                    ChoiceRow(opacity.label, null, opacity == batik.opacity, "batik_${opacity.name}") {
                        ChatRepository.setBatikWallpaperConfig(batik.copy(opacity = opacity))
                    }
                }
            }
            item {
                SectionTitle("Penyimpanan & Data")
                // The label shows the policy's current image quality, for example "(80%)", and the
                // switch saves a copy of the policy with only autoCompressMedia changed.
                SwitchRow("Kompres media otomatis (${storage.imageQualityPercent}%)", storage.autoCompressMedia, "storage_compress") {
                    ChatRepository.updateStoragePolicy(storage.copy(autoCompressMedia = it))
                }
                // The usage, quota and retention line is read-only; nothing on this screen changes
                // those values.
                Text(
                    "Terpakai ${storage.usedStorageMb} MB dari ${storage.userQuotaMb} MB · media dihapus setelah ${storage.retentionDays} hari",
                    Modifier.padding(horizontal = 16.dp), color = GarleriaTheme.colors.textSecondary, fontSize = 12.sp
                )
                // The data saver switch calls toggleExtremeDataSaver with the new state rather
                // than saving a copied config.
                SwitchRow("Penghemat Data Ekstrem (hemat ${dataSaver.savedDataKb} KB)", dataSaver.isEnabled, "data_saver") {
                    ChatRepository.toggleExtremeDataSaver(it)
                }
            }
            item { SectionTitleWithAdd("Balasan Otomatis", "Tambah Aturan", "auto_reply_add") { showAddRule.value = true } }
            // Lazy-list keys must be unique across the whole list, webhook items included; the
            // selector passed here picks each rule's id.
            items(
                count = rules.size,
                key = AutoReplyItemsKeyLookup({ (it as AutoReplyRule).id }, rules),
                contentType = { index -> AutoReplyItemsNoContentType(rules[index]) }
            ) { index ->
                Card(Modifier.padding(horizontal = 16.dp).fillMaxWidth().testTag("auto_reply_${rules[index].id}")) {
                    AutoReplyRuleItemContent(rules[index])
                }
            }
            item { SectionTitleWithAdd("Webhook", "Tambah Webhook", "webhook_add") { showAddWebhook.value = true } }
            items(
                count = webhooks.size,
                key = WebhookItemKeyLambda({ (it as WebhookConfig).id }, webhooks),
                contentType = WebhookItemContentTypeLambda(WebhooksTabDefaultContentType, webhooks)
            ) { index ->
                Card(Modifier.padding(horizontal = 16.dp).fillMaxWidth().testTag("webhook_${webhooks[index].id}")) {
                    WebhookItemContent(webhooks[index], context)
                }
            }
            // This button logs out as soon as it is tapped, with no confirmation, and then calls
            // onLogout.
            item {
                Button(
                    onClick = { ChatRepository.logout(context); onLogout() },
                    modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("settings_logout"),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Icon(Icons.AutoMirrored.Filled.ExitToApp, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Keluar (Sign Out)", fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // The dialog is composed only while the flag is true, so its remembered fields start empty
    // each time it opens.
    if (showAddRule.value) {
        // The keyword and reply are passed untrimmed; splitting the comma-separated keywords is
        // left to addAutoReplyRule.
        TwoFieldDialog("Aturan Balasan Baru", "Kata kunci (pisahkan dengan koma)", "Pesan balasan", { showAddRule.value = false }) { keyword, reply ->
            ChatRepository.addAutoReplyRule(keyword, reply)
        }
    }

    if (showAddWebhook.value) {
        // Webhook name and URL are trimmed before saving, so " hook " is stored as "hook".
        TwoFieldDialog("Webhook Baru", "Nama webhook", "URL endpoint", { showAddWebhook.value = false }) { name, url ->
            ChatRepository.addWebhook(name.trim(), url.trim())
        }
    }
}

/** A dialog with two required text fields; Simpan hands both to [onSave], then closes it. */
@Composable
private fun TwoFieldDialog(title: String, firstLabel: String, secondLabel: String, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // Both fields start empty and are remembered only while the dialog stays in composition.
    val first = remember { mutableStateOf("") }
    val second = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(first.value, { first.value = it }, label = { Text(firstLabel) })
                OutlinedTextField(second.value, { second.value = it }, label = { Text(secondLabel) })
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(first.value, second.value); onDismiss() },
                enabled = first.value.isNotBlank() && second.value.isNotBlank()
            ) { Text("Simpan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), color = GarleriaPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** A section's title with its add button at the end. */
@Composable
private fun SectionTitleWithAdd(title: String, addLabel: String, tag: String, onAdd: () -> Unit) {
    // The title takes the remaining width through the weighted Box, which pushes the add button to
    // the end of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { SectionTitle(title) }
        TextButton(onClick = onAdd, Modifier.testTag(tag)) {
            Icon(Icons.Default.Add, null)
            Text(addLabel)
        }
    }
}

@Composable
private fun ChoiceRow(title: String, description: String?, selected: Boolean, tag: String, onSelect: () -> Unit) {
    // The whole row and its radio button both call onSelect, so a tap anywhere on the row selects
    // it.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(horizontal = 16.dp, vertical = 4.dp).testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Column {
            Text(title, fontSize = 14.sp)
            // A null description leaves out the second line, and a description is cut to two
            // lines.
            if (description != null) Text(description, color = GarleriaTheme.colors.textSecondary, fontSize = 11.sp, maxLines = 2)
        }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // Unlike ChoiceRow, this row is not clickable; only the Switch changes the value.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
