package id.garleria.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Placeholder until the login form lands. */
@Composable
fun LoginScreen(onNavigateBack: () -> Unit, onLoginSuccess: () -> Unit) {
    Text("Masuk", Modifier.padding(24.dp), style = MaterialTheme.typography.titleLarge)
}
