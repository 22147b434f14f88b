package id.garleria.android.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One quick action of [RadialCommandRing]: its icon, label (the icon's description), colour and action. */
data class RadialCommandItem(
    val icon: ImageVector,
    val label: String,
    val color: Color,
    val onClick: () -> Unit,
)
