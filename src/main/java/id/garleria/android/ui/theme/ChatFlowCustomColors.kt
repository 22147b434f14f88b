package id.garleria.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Token warna khusus ChatFlow: bubble outgoing/incoming, kanvas chat, teks sekunder,
 * centang read receipt, latar input bar, dan divider.
 */
data class ChatFlowCustomColors(
    val bubbleOut: Color,
    val bubbleIn: Color,
    val chatCanvas: Color,
    val textSecondary: Color,
    val readReceipt: Color,
    val inputBackground: Color,
    val divider: Color,
)
