package id.garleria.android.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.WebhookConfig

/** The webhook card's badge: whether the webhook is on, and the status of its last ping once there was one. */
@Composable
internal fun WebhookItemBadge(config: WebhookConfig) {
    Text(
        text = if (!config.isEnabled) "NONAKTIF" else if (config.lastTriggeredAt != null) config.lastStatus else "AKTIF",
        color = Color(0xFF10B981),
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 4.dp)
    )
}
