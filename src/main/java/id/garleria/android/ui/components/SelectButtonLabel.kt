package id.garleria.android.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The label of a broadcast session card's select button. */
@Composable
internal fun SelectButtonLabel() {
    Text("Pilih", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
