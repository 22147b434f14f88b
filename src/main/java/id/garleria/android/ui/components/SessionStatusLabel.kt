/*
 * Draws the status text of a broadcast session card as a small bold label. It is a class that is
 * itself a composable function, so it can be passed wherever a composable lambda is expected.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.BroadcastMessageSession
import id.garleria.android.data.model.BroadcastSessionStatus

/** The status badge text of a broadcast session card, green for COMPLETED like its badge, else red. */
internal class SessionStatusLabel(
    private val session: BroadcastMessageSession,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The colour is green only for COMPLETED; every other status is red.
        Text(
            text = session.status.label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color(if (session.status == BroadcastSessionStatus.COMPLETED) 0xFF10B981 else 0xFFEF4444),
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
