/*
 * Shows an update prompt whose body and confirm button follow UpdateState. It lists the version
 * name and changelog, then adds one of three things: a progress bar while downloading, a ready
 * note once downloaded, or the error message. The confirm button starts the download, is disabled
 * during it, installs the downloaded file, or retries after an error. Any other state shows the
 * plain download button.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.update.UpdateState
import id.garleria.android.data.update.VersionInfo
import id.garleria.android.ui.theme.GarleriaPrimary
import java.io.File

/** Offers a newer app version: download with progress, then install. */
@Composable
fun UpdateDialog(
    versionInfo: VersionInfo,
    updateState: UpdateState,
    onDownload: () -> Unit,
    onInstall: (File) -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissing only calls onDismiss; the dialog keeps no download state of its own, so what
    // keeps running is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.SystemUpdate, contentDescription = null, tint = GarleriaPrimary) },
        title = { Text(text = "Pembaruan Tersedia") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = "Versi ${versionInfo.latestVersionName} sudah tersedia.")
                // Each changelog entry becomes its own bullet line; an empty list adds nothing.
                versionInfo.changelog.forEach {
                    Text(text = "• $it", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Any state other than the three below adds nothing under the changelog.
                when (updateState) {
                    is UpdateState.Downloading -> {
                        // Passed as a lambda so the bar reads the progress fraction, from 0 to 1,
                        // when it draws.
                        LinearProgressIndicator(
                            progress = { updateState.progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = GarleriaPrimary
                        )
                        // toInt truncates, so a progress of 0.456 shows as 45%.
                        Text(text = "Mengunduh… ${(updateState.progress * 100).toInt()}%", fontSize = 12.sp)
                    }
                    is UpdateState.Downloaded -> Text(text = "Unduhan selesai, siap dipasang.", fontSize = 12.sp)
                    is UpdateState.Error -> Text(
                        text = "Gagal memperbarui: ${updateState.message}",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.error
                    )
                    else -> {}
                }
            }
        },
        confirmButton = {
            val colors = ButtonDefaults.buttonColors(containerColor = GarleriaPrimary)
            when (updateState) {
                is UpdateState.Downloaded -> Button(onClick = { onInstall(updateState.file) }, colors = colors) { Text("Pasang") }
                is UpdateState.Downloading -> Button(onClick = {}, enabled = false, colors = colors) { Text("Mengunduh…") }
                is UpdateState.Error -> Button(onClick = onDownload, colors = colors) { Text("Coba Lagi") }
                else -> Button(onClick = onDownload, colors = colors) { Text("Unduh") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Nanti") } }
    )
}
