/*
 * Holds six composable lambdas that take no parameters: three draw 13 sp text labels and three
 * draw 18 dp icons. Each is a var, so code that can reach this object can replace it. Every later
 * read then gets the new content.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.ui.theme.ChatFlowPrimary

internal object `ComposableSingletons$MessageBubbleKt` {
    /**
     * Only this label sets FontWeight.Medium. The other two labels keep the default weight.
     */
    internal var `lambda$885884343`: @Composable () -> Unit = {
        Text(
            text = "Branch Tugas",
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * This is the only icon tinted with ChatFlowPrimary. The other two icons use the tint that
     * Icon applies by default.
     */
    internal var `lambda$157566842`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AccountTree,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ChatFlowPrimary
        )
    }

    internal var `lambda$1898917678`: @Composable () -> Unit = {
        Text(
            text = "Balas",
            fontSize = 13.sp
        )
    }

    /**
     * The AutoMirrored Reply icon is flipped horizontally when the layout direction is
     * right-to-left.
     */
    internal var `lambda$2065468465`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Reply,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    internal var `lambda$-316407505`: @Composable () -> Unit = {
        Text(
            text = "Lainnya",
            fontSize = 13.sp
        )
    }

    /**
     * The contentDescription is null here, as with the other two icons, so accessibility services
     * skip the icon.
     */
    internal var `lambda$-149856718`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreHoriz,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
