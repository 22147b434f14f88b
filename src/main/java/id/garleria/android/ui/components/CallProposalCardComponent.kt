/*
 * Renders a call-invitation card that shows the caller, scheduled time and topic, with accept,
 * reschedule and reject buttons. Accept and reject hand their clicks straight to the caller's
 * callbacks. Reschedule only sets a local flag that opens an availability dialog. In that dialog
 * the user picks one of three preset reasons or types a custom message, and the confirm button
 * turns that into a single reason string passed to onRescheduleWithReason. Dialog visibility,
 * typed text and the chosen option are remembered state inside this composable, so they survive
 * recomposition but are lost when the card leaves composition.
 */
package id.garleria.android.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.ui.theme.GarleriaTheme
import id.garleria.android.ui.theme.GarleriaPrimary

/**
 * Stateless toward the caller except for the dialog. callerName appears in both the header and the
 * dialog prompt, scheduledTime and topic are displayed as given, and onRescheduleWithReason
 * receives either a preset label or the user's typed text.
 */
@Composable
fun CallProposalCardComponent(
    callerName: String,
    topic: String,
    scheduledTime: String,
    onAccept: () -> Unit,
    onRescheduleWithReason: (String) -> Unit,
    onReject: () -> Unit
) {
    val context = LocalContext.current
    // The availability dialog is composed only while this is true; the reschedule button sets it,
    // and confirm, cancel or a dismiss request clear it.
    var showAvailabilityDialog by remember { mutableStateOf(false) }
    // Not cleared when the dialog closes, so reopening it shows the previously typed text.
    var freeTextReason by remember { mutableStateOf("") }
    // Null means nothing has been picked yet. The literal "Freetext" marks that the user has typed
    // in the text field, as opposed to tapping a preset label.
    var selectedOption by remember { mutableStateOf<String?>(null) }

    // AlertDialog draws in its own window, so declaring it before the card does not affect the
    // card's layout.
    if (showAvailabilityDialog) {
        // Each label is both what is displayed and what is sent to the callback. Highlighting
        // compares against selectedOption by string equality, and the first label doubles as the
        // fallback used by the confirm button.
        val availabilityOptions = listOf(
            "10 menit lagi",
            "Sedang ada kegiatan",
            "Diluar jaringan / sinyal lemah"
        )

        AlertDialog(
            onDismissRequest = { showAvailabilityDialog = false },
            title = {
                Text(text = "Konfirmasi Ketersediaan")
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Pilih alasan atau waktu luang Anda untuk menjadwal ulang panggilan dengan $callerName:",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // Tapping a row selects that label, shown by a tinted background and bold
                    // primary-coloured text. Selecting a preset does not clear any text already
                    // typed.
                    availabilityOptions.forEach { option ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedOption = option },
                            shape = RoundedCornerShape(10.dp),
                            color = if (selectedOption == option) GarleriaPrimary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Text(
                                text = option,
                                modifier = Modifier.padding(12.dp),
                                fontSize = 13.sp,
                                fontWeight = if (selectedOption == option) FontWeight.Bold else FontWeight.Normal,
                                color = if (selectedOption == option) GarleriaPrimary else MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                    
                    Spacer(modifier = Modifier.height(6.dp))
                    
                    // Each keystroke stores the text and switches the selection to the "Freetext"
                    // marker, which removes the highlight from every preset row.
                    OutlinedTextField(
                        value = freeTextReason,
                        onValueChange = {
                            freeTextReason = it
                            selectedOption = "Freetext"
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Ketik pesan kustom (misal: Rapat di ruang 3)...") },
                        shape = RoundedCornerShape(10.dp),
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val finalReason = if (selectedOption == "Freetext" || freeTextReason.isNotBlank()) {
                            // Typed text wins when it is non-blank or the marker is set. For
                            // example, if the user types "Rapat" and then taps "Sedang ada
                            // kegiatan", selectedOption is the preset but the text is non-blank,
                            // so "Rapat" is sent.
                            freeTextReason
                        } else {
                            // Reached only when the field is blank and the marker is not set. If
                            // nothing was chosen, confirming sends "10 menit lagi" without the
                            // user picking it.
                            selectedOption ?: "10 menit lagi"
                        }
                        
                        if (finalReason.isBlank()) {
                            // Reached when the user typed and then erased the text, or typed only
                            // spaces. The marker is still set, so finalReason is that blank text.
                            // The early return leaves the dialog open and skips the callback.
                            Toast.makeText(context, "Pilih atau ketik opsi ketersediaan!", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        showAvailabilityDialog = false
                        onRescheduleWithReason(finalReason)
                        Toast.makeText(context, "Respon ketersediaan terkirim: $finalReason", Toast.LENGTH_SHORT).show()
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GarleriaPrimary)
                ) {
                    Text(text = "Kirim Balasan")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAvailabilityDialog = false }) {
                    // Cancel only hides the dialog, and the typed text and selection stay for the
                    // next time it opens.
                    Text(text = "Batal", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        )
    }

    // The card background and the secondary text colours come from the app theme's custom colour
    // set rather than the Material colour scheme.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = GarleriaTheme.colors.inputBackground,
        shadowElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header Panggilan Proposal
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 36dp circular badge with a faint primary tint behind a 20dp icon.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(GarleriaPrimary.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.EventAvailable,
                        contentDescription = "Undangan Panggilan",
                        modifier = Modifier.size(20.dp),
                        tint = GarleriaPrimary
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // Weight 1f gives the title column all the row width left after the badge and the
                // 10dp spacer.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Undangan Panggilan • $callerName",
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        color = GarleriaPrimary
                    )
                    // scheduledTime is shown verbatim, with no parsing or formatting here.
                    Text(
                        text = scheduledTime,
                        fontSize = 11.5.sp,
                        color = GarleriaTheme.colors.textSecondary
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The topic is prefixed with a fixed label and not truncated, so long topics wrap.
            Text(
                text = "Topik: $topic",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = GarleriaTheme.colors.textSecondary
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Tombol Action
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Terima
                Button(
                    onClick = onAccept,
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GarleriaPrimary)
                ) {
                    // The accept button passes onAccept directly, with no confirmation step.
                    Text(text = "Terima", fontSize = 12.sp)
                }

                // Jadwal Ulang (Membuka Dialog Ketersediaan)
                OutlinedButton(
                    onClick = { showAvailabilityDialog = true },
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // Unlike accept and reject, this button never calls back immediately.
                    // onRescheduleWithReason fires only from the dialog's confirm button.
                    Text(text = "Jadwal Ulang", fontSize = 12.sp)
                }

                // Tolak
                OutlinedButton(
                    onClick = onReject,
                    modifier = Modifier
                        .weight(0.8f)
                        .height(36.dp),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // Reject has weight 0.8 against 1 and 1, so it takes 0.8/2.8, about 29% of the
                    // width left after the two 8dp gaps. The other two buttons take about 36%
                    // each.
                    Text(text = "Tolak", fontSize = 12.sp)
                }
            }
        }
    }
}
