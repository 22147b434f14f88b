/*
 * Renders a chat's end-to-end security status and the two dialogs it can lead to.
 * SecurityStatusIndicator picks its look from a ChatSecurityState. Only in the secure or
 * key-changed state does it become tappable, passing the tap to onOpenVerification or
 * onOpenWarning. Both dialogs show the peer's safety number through formatFingerprint. The
 * verification dialog only confirms with a toast and closes. The key-change dialog can call
 * ErlangBackendManager.forceAcceptKeyChange before it closes.
 */
package id.garleria.android.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import id.garleria.android.data.erlang.ChatSecurityState
import id.garleria.android.data.erlang.ErlangBackendManager
import id.garleria.android.ui.theme.GarleriaRed

/**
 * Draws a compact status row whose icon, label and tap action all follow securityState. The
 * caller's modifier comes before clickable and padding, so the padding lies inside the touch area.
 */
@Composable
fun SecurityStatusIndicator(
    securityState: ChatSecurityState,
    isGroup: Boolean = false,
    onOpenVerification: () -> Unit = {},
    onOpenWarning: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Only the secure and key-changed states get a tap target. While the state is NotEstablished
    // the row ignores clicks, so no callback can fire during setup.
    val clickable = (securityState is ChatSecurityState.SecureEstablished || securityState is ChatSecurityState.KeyChangedWarning)
    // Keyed on the state and both callbacks so the lambda is rebuilt whenever any of them changes.
    // Without the keys, a recomposed row would keep branching on a stale state and calling the
    // callbacks it first captured.
    val onClick = remember(securityState, onOpenVerification, onOpenWarning) {
        {
            // These branches repeat the checks behind clickable, so a state that matches neither
            // does nothing even if a click reaches this lambda.
            if (securityState is ChatSecurityState.SecureEstablished) {
                onOpenVerification()
            } else if (securityState is ChatSecurityState.KeyChangedWarning) {
                onOpenWarning()
            }
        }
    }

    Row(
        modifier = modifier
            .clickable(enabled = clickable, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Each handled state draws one leading visual (a spinner or an icon) and one small label.
        when (securityState) {
            is ChatSecurityState.NotEstablished -> {
                // A 12dp spinner marks that no secure session exists yet, paired with the muted
                // setup label.
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    strokeWidth = 1.5.dp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "Menyiapkan koneksi aman...",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            is ChatSecurityState.SecureEstablished -> {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = "Secure E2E",
                    modifier = Modifier.size(14.dp),
                    tint = Color(0xFF2E7D32)
                )
                // isGroup changes only the label text; the lock icon and its color stay the same
                // for group and one-to-one chats.
                Text(
                    text = if (isGroup) "End-to-End Encrypted (Group)" else "End-to-End Encrypted",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF2E7D32),
                    fontWeight = FontWeight.Medium
                )
            }
            is ChatSecurityState.KeyChangedWarning -> {
                // The key-changed state switches to GarleriaRed and bold text so it stands apart
                // from the secure state's color.
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = "Key Changed Warning",
                    modifier = Modifier.size(14.dp),
                    tint = GarleriaRed
                )
                Text(
                    text = "Kunci keamanan berubah",
                    style = MaterialTheme.typography.labelSmall,
                    color = GarleriaRed,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Shows the formatted safety number for comparison with the peer's screen. Confirming shows a
 * toast naming peerName and then calls onDismiss. The close button, a back press or an outside tap
 * only call onDismiss.
 */
@Composable
fun SecurityVerificationDialog(
    safetyFingerprint: String,
    peerName: String = "lawan bicara",
    onDismiss: () -> Unit
) {
    // The context is read here in composable scope because the button's onClick lambda runs
    // outside composition and cannot read LocalContext itself.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "🔐 Verifikasi Kunci Keamanan",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Bandingkan 60-digit Safety Number ini dengan yang muncul di layar $peerName. Jika sama persis, percakapan terenkripsi E2E secara aman.",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
                // The border reuses the fixed color of the indicator's secure state at 40% alpha,
                // tying the dialog visually to the lock label.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
                    border = BorderStroke(1.dp, Color(0xFF2E7D32).copy(alpha = 0.4f))
                ) {
                    Text(
                        text = formatFingerprint(safetyFingerprint),
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp
                        ),
                        modifier = Modifier.padding(16.dp),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    Toast.makeText(context, "Kunci E2E $peerName berhasil diverifikasi!", Toast.LENGTH_SHORT).show()
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text("Verifikasi Selesai")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Tutup")
            }
        }
    )
}

/**
 * Unlike the verification dialog, this one cannot be closed by a back press or an outside tap.
 * onDismissRequest is empty and DialogProperties turns both off, so only the two buttons close it.
 */
@Composable
fun KeyChangedWarningDialog(
    safetyFingerprint: String,
    conversationId: String,
    peerPublicKeyBase64: String,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { /* Events shouldn't be dismissible by click-outside for high alerts */ },
        title = {
            Text(
                text = "⚠️ Peringatan Perubahan Kunci!",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.error
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Kunci keamanan peer ini berubah sejak terakhir kali diverifikasi. Ini bisa berarti peer install ulang aplikasi / ganti perangkat, ATAU bisa jadi tanda ada pihak ketiga yang mencoba melakukan penyadapan (Man-in-the-Middle).",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)
                ) {
                    Text(
                        text = formatFingerprint(safetyFingerprint),
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp
                        ),
                        modifier = Modifier.padding(16.dp),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        confirmButton = {
            val onClick = remember(conversationId, peerPublicKeyBase64, onDismiss) {
                {
                    // Remembered on conversationId, the peer key and onDismiss so a recomposition
                    // with new values never accepts an old key. Acceptance runs before onDismiss,
                    // so the backend is handed the new key before the caller removes the dialog.
                    ErlangBackendManager.forceAcceptKeyChange(conversationId, peerPublicKeyBase64)
                    onDismiss()
                }
            }
            Button(
                onClick = onClick,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                Text("Izinkan Perubahan Kunci")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                // This button closes the dialog through onDismiss without calling the backend, so
                // the key change stays unaccepted by this dialog.
                Text("Blokir Pesan")
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    )
}

/**
 * Split & format fingerprint dengan rapi ke 12 blok 5-karakter, 3 blok per baris
 */
fun formatFingerprint(fingerprint: String): String {
    // Strips every non-hex character, so spaces, dashes or line breaks in the input are dropped
    // before blocking. For example, "12345 67890" becomes "1234567890".
    val cleanHex = fingerprint.replace(Regex("[^0-9A-Fa-f]"), "")
    // Ambil 60 karakter; the safety number has 60 digits. Longer input is cut to its first 60, so
    // the display is always at most 12 blocks.
    val safetyNumber = cleanHex.take(60)
    // Splits into 5-character blocks, then groups three blocks per line, with three spaces between
    // blocks and a newline between lines. Sixty characters give 12 blocks on 4 lines. Seven
    // characters "ABCDEFG" give a single line "ABCDE   FG", because a short last block is kept as
    // is.
    return safetyNumber.chunked(5).chunked(3).joinToString("\n") { rows ->
        rows.joinToString("   ")
    }
}
