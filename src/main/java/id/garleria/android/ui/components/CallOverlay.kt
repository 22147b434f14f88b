package id.garleria.android.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.garleria.android.data.repository.ChatRepository

/** Placeholder: the calls issue fills this overlay. */
@Composable
fun CallOverlay(callSession: ChatRepository.ActiveCall) {
    Text("Panggilan: ${callSession.contactName}", Modifier.padding(24.dp), style = MaterialTheme.typography.titleLarge)
}
