/*
 * Renders the body of one broadcast session card from a session, a preformatted date string and a
 * selection callback held by the class. The single composable stacks a title row with a status
 * badge, the date, a three-line message preview and a footer with recipient counts and a select
 * button. The only interaction is the button, which hands the session back through the callback.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.BroadcastMessageSession
import id.garleria.android.data.model.BroadcastSessionStatus
import id.garleria.android.ui.theme.GarleriaTheme
import id.garleria.android.ui.theme.GarleriaPrimary

/**
 * Content of a single broadcast session card.
 * Displays: title, status badge, date, message preview (3 lines), recipient info, Select button.
 */
internal class SessionCardContent(
    private val dateStr: String?,
    private val session: BroadcastMessageSession,
    private val onSelectSession: (BroadcastMessageSession) -> Unit
) {
  /**
   * Declared as a member extension, so it can only be invoked where both a SessionCardContent
   * instance and a ColumnScope receiver are in scope; it emits its own padded inner Column.
   */
  @Composable
  operator fun ColumnScope.invoke() {
    Column(
        Modifier
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
      // Title + status badge row
      Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically) {
        // No maxLines is set, so a long title wraps and shares the row width with the badge.
        Text(
            text = session.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold)
        // COMPLETED picks the first ARGB constant and every other status the second; copy(alpha =
        // 0.15f) overrides the alpha so the badge stays a faint tint.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color =
                Color(
                        if (session.status == BroadcastSessionStatus.COMPLETED) 0xFF10B981
                        else 0xFFEF4444)
                    .copy(alpha = 0.15f)) { SessionStatusLabel(session)() }
      }

      // The caller must pass a non-null dateStr, because the !! below throws NullPointerException
      // on null.
      Spacer(Modifier.height(4.dp))

      // Date
      Text(
          text = dateStr!!,
          color = GarleriaTheme.colors.textSecondary,
          fontSize = 11.sp,
      )

      Spacer(Modifier.height(8.dp))

      // Message preview (3 lines)
      Surface(
          Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(8.dp),
          color = MaterialTheme.colorScheme.surface) {
        // Longer messages are cut at three lines and end in an ellipsis; the 10 dp padding keeps
        // the text off the surface edge.
        Text(
            text = session.messageContent,
            modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
      }

      Spacer(Modifier.height(10.dp))

      // Recipients info + Select button
      Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically) {
        // Counts are inserted as-is, for example totalCount 5 and deliveredCount 3 give "👥 5
        // Penerima (3 tersampaikan)".
        Text(
            text =
                "👥 ${session.totalCount} Penerima (${session.deliveredCount} tersampaikan)",
            color = GarleriaPrimary,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium)
        // Passes the card's own session object to the callback and changes no state here.
        TextButton(onClick = { onSelectSession(session) }) {
          SelectButtonLabel()
        }
      }
    }
  }
}
