/*
 * Draws a translucent black pill with a waving-hand icon and a label that both reflect whether the
 * local hand is raised. It holds no state of its own: the caller passes isHandRaised in and must
 * flip it inside onToggleHandRaise. Otherwise a tap fires the callback but the pill never changes.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WavingHand
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.ui.theme.GarleriaPrimary

/**
 * Pill-shaped button that shows the local hand-raise state; a tap toggles it.
 */
@Composable
fun CallReactionOverlay(
    isHandRaised: Boolean,
    onToggleHandRaise: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Passing onClick to Surface makes the whole pill, padding included, one tap target; the 65%
    // alpha black keeps the white label readable on whatever lies beneath.
    Surface(
        onClick = onToggleHandRaise,
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = Color.Black.copy(alpha = 0.65f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tint is the only colour that follows the state: GarleriaPrimary while raised,
            // white otherwise.
            Icon(
                imageVector = Icons.Default.WavingHand,
                contentDescription = "Hand Raise",
                modifier = Modifier.size(18.dp),
                tint = if (isHandRaised) GarleriaPrimary else Color.White
            )
            // The fixed 6 dp gap keeps the icon and label apart in both states, even though the
            // label's length changes.
            Spacer(modifier = Modifier.width(6.dp))
            // The label swaps between two fixed strings, and the raised one carries an extra
            // trailing character, so the pill's width changes when toggled.
            Text(
                text = if (isHandRaised) "Tangan Diangkat \u270b" else "Angkat Tangan",
                color = Color.White,
                fontSize = 12.sp
            )
        }
    }
}
