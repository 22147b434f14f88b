/*
 * Builds the Compose row for one incoming contact request, with click handlers held in remember so
 * a recomposition with the same inputs reuses the same handler object. Accepting needs the
 * request, an Android Context and a callback that receives a String. Declining needs only the
 * request. What either click does lives in the action classes, not here.
 */
package id.garleria.android.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.ContactRequest

// One pending contact request: sender info on the left, accept / decline buttons on the right.
@Composable
internal fun AddContactManualRow(
    request: ContactRequest,
    context: Context,
    onContactAdded: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the sender block all width the buttons leave, so long names shrink this
        // block and never push the fixed 36dp buttons off the row.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UserAvatar(request.senderAvatar, request.senderName, size = 40.dp)
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                Text(
                    text = request.senderName,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The sender ID is shown as plain text after an "ID: " prefix, in smaller gray
                // type beneath the bold name.
                Text(
                    text = "ID: " + request.senderId,
                    color = Color.Gray,
                    fontSize = 10.5.sp,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed on every captured value, so a recomposed row holding a different request accepts
            // that request rather than the first one captured.
            val onAccept = remember(request, context, onContactAdded) {
                // The action object is passed straight to onClick, so it must be callable with no
                // arguments; when and with what String onContactAdded is invoked is decided inside
                // it.
                AcceptContactInviteAction(request, context, onContactAdded)
            }
            // A green circle marks accept, while decline below uses a 20%-alpha gray circle at the
            // same 36dp size.
            IconButton(
                onClick = onAccept,
                modifier = Modifier
                    .size(36.dp)
                    .background(Color(0xFF10B981), CircleShape),
            ) {
                `ComposableSingletons$AddContactManualDialogKt`.`lambda$-1810669454`()
            }
            // Keyed on request alone because the reject action captures nothing else.
            val onDecline = remember(request) {
                RejectContactInviteAction(request)
            }
            IconButton(
                onClick = onDecline,
                modifier = Modifier
                    .size(36.dp)
                    .background(Color.Gray.copy(alpha = 0.2f), CircleShape),
            ) {
                `ComposableSingletons$AddContactManualDialogKt`.`lambda$2095334249`()
            }
        }
    }
}
