/*
 * Renders one webhook configuration as a card: its name with a badge, the endpoint URL, the
 * trigger event, and a Test button on the right. Tapping Test starts a coroutine in a scope tied
 * to this composable. That coroutine asks ChatRepository.testWebhook for a status using the
 * webhook's id and turns the answer into a short toast. The card keeps no state of its own;
 * everything shown is read from the given config on each recomposition.
 */
package id.garleria.android.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.WebhookConfig
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.theme.GarleriaTheme
import id.garleria.android.ui.theme.GarleriaPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun WebhookItemContent(
    config: WebhookConfig,
    context: Context
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SpaceBetween puts the name at the start and the badge at the end; the name is
            // limited to one line and ends in an ellipsis when too long.
            Text(
                text = config.name,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // The badge backdrop is a fixed ARGB color at 15% opacity with 4dp rounded corners;
            // its content comes from WebhookItemBadge.
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = Color(0xFF10B981).copy(alpha = 0.15f)
            ) {
                WebhookItemBadge(config = config)
            }
        }

        Spacer(modifier = Modifier.height(4.dp))

        // The URL is cut to one line in the theme's secondary text color.
        Text(
            text = config.endpointUrl,
            color = GarleriaTheme.colors.textSecondary,
            fontSize = 11.5.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Spacer(modifier = Modifier.height(2.dp))

        Text(
            text = "Pemicu Event: ${config.triggerEvent}",
            color = GarleriaPrimary,
            fontSize = 11.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Every tap pings the webhook's URL; the toast tells the status it answered, or the failure.
            val pingScope = rememberCoroutineScope()
            OutlinedButton(
                onClick = {
                    pingScope.launch(Dispatchers.Main) {
                        val status = ChatRepository.testWebhook(config.id)
                        // Null means the webhook was not found; otherwise the first character
                        // decides, e.g. "200" or "204" count as sent, while "404", "500" or any
                        // error text shows as a failure with that text.
                        val text = when {
                            status == null -> "Ping webhook gagal: webhook tidak ditemukan"
                            status.startsWith("2") -> "Ping webhook terkirim! Status: $status"
                            else -> "Ping webhook gagal: $status"
                        }
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.height(30.dp),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // A null content description marks the icon as decorative, so only the "Test"
                // label is announced.
                Icon(Icons.Default.Refresh, null, Modifier.size(12.dp), tint = GarleriaTheme.colors.textSecondary)
                Spacer(Modifier.width(4.dp))
                Text("Test", fontSize = 11.sp)
            }
        }
    }
}
