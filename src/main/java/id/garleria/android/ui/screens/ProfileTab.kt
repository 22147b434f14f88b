package id.garleria.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Placeholder: the profile screen's own issue fills this screen. */
@Composable
fun ProfileScreen(onBackClick: () -> Unit, onLogout: () -> Unit, modifier: Modifier = Modifier, showBackButton: Boolean = true) {
    Text("Profil Pengguna", modifier.padding(24.dp), style = MaterialTheme.typography.titleLarge)
}
