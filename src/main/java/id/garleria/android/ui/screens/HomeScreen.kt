package id.garleria.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Placeholder: the chat list's own issue fills this screen. */
@Composable
fun HomeScreen(onChatClick: (String) -> Unit, onSettingsClick: () -> Unit, onLogout: () -> Unit, onProfileClick: () -> Unit) {
    Text("Obrolan", Modifier.padding(24.dp), style = MaterialTheme.typography.titleLarge)
}
