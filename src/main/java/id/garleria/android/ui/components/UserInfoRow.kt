/*
 * Lays out one full-width row for a User: a 42dp avatar, then the bold display name above a dimmed
 * ID line, and on the right a rounded badge in the primary color with a person-add icon and the
 * label "Tambah Kontak". The ID text is worked out from user.id during composition, not stored.
 * The row takes no callback and the badge has no click handler, so nothing in it reacts to taps.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.User
import id.garleria.android.ui.theme.GarleriaPrimary
import kotlin.text.contains
import kotlin.text.startsWith
import kotlin.text.take

@Composable
fun UserInfoRow(user: User) {
    // pad sets both the outer padding and the gap after the avatar, so changing it moves both.
    val pad = 10.dp

    // SpaceBetween plus the weight(1f) on the left group pins the badge to the right edge; the
    // left group gets only the width the badge leaves, so long names are squeezed, not the badge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(pad),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Avatar + name row
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Avatar image
            UserAvatar(
                user.avatarUrl,
                user.displayName,
                Modifier,
                42.dp
            )
            Spacer(Modifier.width(pad))
            // Name + Id column
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = user.displayName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.5.sp
                )
                // startsWith is case-sensitive, so an id like "id7" is hashed. If the hash is
                // Int.MIN_VALUE, abs leaves it negative and take(8) yields "-2147483", giving
                // "ID-2147483".
                val uniqueId = when {
                    // An id starting with "ID" is shown as it is; otherwise the digits of the id's
                    // hash are used, e.g. hashCode -1234567890 gives "ID12345678". A short hash such as 42 is not padded and gives "ID42".
                    user.id.startsWith("ID") -> user.id
                    else -> "ID" + kotlin.math.abs(user.id.hashCode()).toString().take(8)
                }
                Text(
                    text = "ID: $uniqueId",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = 11.sp
                )
            }
        }
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = GarleriaPrimary
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // With a null contentDescription, screen readers skip the icon; the badge text
                // beside it is what gets announced.
                Icon(Icons.Default.PersonAdd, contentDescription = null, tint = Color.White, modifier = Modifier.size(13.dp))
                // maxLines = 1 keeps the label on one line even when the row is narrow.
                Text(
                    text = "Tambah Kontak",
                    color = Color.White,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}
