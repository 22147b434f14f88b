/*
 * Draws one auto-reply rule as a row with its category icon, its title, optional status and
 * trigger-count badges, its keywords and a preview of its reply. Everything shown comes from the
 * rule parameter, and the composable keeps no state of its own. The switch position follows
 * rule.isEnabled, so a toggle only shows once an updated rule reaches this composable. Both
 * controls call ChatRepository directly with rule.id and pass nothing back to the caller.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.AutoReplyRule
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaTheme

/**
 * Renders one auto-reply rule as a row; its switch turns the rule on or off and "Hapus" deletes it.
 */
@Composable
internal fun AutoReplyRuleItemContent(rule: AutoReplyRule) {
    // The left column takes weight 1f, so the text fills whatever width the two fixed 36.dp
    // controls at the end leave over.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This header line holds the icon, the title and up to two badges.
                Text(
                    text = rule.category.iconEmoji,
                    fontSize = 14.sp,
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Only an empty title falls back to the keywords, so a title of spaces is shown as
                // is; for example, title "" with displayKeywords "halo" shows Kata Kunci: "halo".
                // This title sets no line limit, so it can wrap.
                Text(
                    text = rule.title.ifEmpty { "Kata Kunci: \"${rule.displayKeywords}\"" },
                    color = GarleriaPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The badge appears only for enabled rules; a disabled rule shows nothing here,
                // which leaves the switch as the only cue to its state.
                if (rule.isEnabled) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF10B981).copy(alpha = 0.15f),
                    ) {
                        Text(
                            text = "AKTIF",
                            color = Color(0xFF10B981),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                    }
                }
                // The count badge is hidden at zero or below, and a count of 3 renders as "3x".
                // Its spacer sits inside the if, so no gap is left when the badge is hidden.
                if (rule.triggerCount > 0) {
                    Spacer(modifier = Modifier.width(4.dp))
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = GarleriaPrimary.copy(alpha = 0.12f),
                    ) {
                        Text(
                            text = "${rule.triggerCount}x",
                            color = GarleriaPrimary,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(3.dp))
            // The keywords are cut to one line with an ellipsis, unlike the unlimited title above.
            Text(
                text = "Kunci: ${rule.displayKeywords}",
                color = GarleriaTheme.colors.textSecondary,
                fontSize = 11.sp,
                fontFamily = null,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(3.dp))
            // The reply preview is capped at two lines, so long messages keep the row height
            // bounded.
            Text(
                text = rule.replyMessage,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The new checked value is ignored; the repository is asked to flip the rule by id, so the
        // result depends on its stored state, not on the switch.
        Switch(
            checked = rule.isEnabled,
            onCheckedChange = { ChatRepository.toggleAutoReplyRule(rule.id) },
            modifier = Modifier.size(36.dp)
        )
        // Deletion runs straight away on click, with no confirmation step in this composable.
        IconButton(
            onClick = { ChatRepository.deleteAutoReplyRule(rule.id) },
            modifier = Modifier.size(36.dp)
        ) {
            Text(
                "Hapus",
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
