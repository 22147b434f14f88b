package id.garleria.android.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import id.garleria.android.data.model.CallType

/** Placeholder: the calls issue fills this dialog. */
@Composable
fun IncomingCallDialog(callerName: String, callerAvatar: String, callType: CallType, onAccept: () -> Unit, onDecline: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDecline,
        title = { Text("Panggilan Masuk") },
        text = { Text(callerName) },
        confirmButton = { TextButton(onClick = onAccept) { Text("Terima") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("Tolak") } }
    )
}
