/*
 * Renders one labelled value: a 38 dp circle filled with the accent colour at 12% opacity holds a
 * 20 dp icon tinted with the full colour, beside a column of title, coloured value and
 * secondary-coloured subtitle.
 */
package id.garleria.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.ui.theme.GarleriaTheme

/** One row of the profile's security card: a tinted icon, the title, its value in [color] and a subtitle. */
@Composable
internal fun ProfileInfoRow(icon: ImageVector, title: String, value: String, subtitle: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(38.dp).background(color.copy(alpha = 0.12f), CircleShape), contentAlignment = Alignment.Center) {
            // The null content description marks the icon as decoration for accessibility
            // services, so the three texts carry the meaning.
            Icon(icon, null, Modifier.size(20.dp), color)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Only the value and the icon take the accent colour; the title keeps the default text
            // colour.
            Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = GarleriaTheme.colors.textSecondary, fontSize = 11.sp)
        }
    }
}
