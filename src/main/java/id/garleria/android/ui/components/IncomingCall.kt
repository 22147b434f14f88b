package id.garleria.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import id.garleria.android.data.model.CallType
import id.garleria.android.ui.theme.GarleriaIcons

/** The ringing call over any screen: who calls and how, with decline and accept. */
@Composable
fun IncomingCallDialog(callerName: String, callerAvatar: String, callType: CallType, onAccept: () -> Unit, onDecline: () -> Unit) {
    Dialog(onDismissRequest = onDecline) {
        Surface(shape = RoundedCornerShape(28.dp), color = Color(0xFF1C1818)) {
            Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                UserAvatar(callerAvatar, callerName, size = 96.dp)
                Spacer(Modifier.height(16.dp))
                Text(callerName, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (callType == CallType.VIDEO) "Panggilan Video Masuk..." else "Panggilan Suara Masuk...",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp
                )
                Spacer(Modifier.height(28.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    RoundCallButton(Color(0xFFE53935), "incoming_call_decline", onDecline) {
                        `ComposableSingletons$IncomingCallDialogKt`.`lambda$-1673702507`()
                    }
                    RoundCallButton(Color(0xFF10B981), "incoming_call_accept", onAccept) {
                        Icon(
                            if (callType == CallType.VIDEO) GarleriaIcons.VideoCall else GarleriaIcons.VoiceCall,
                            "Terima Panggilan", Modifier.size(34.dp), Color.White
                        )
                    }
                }
            }
        }
    }
}

/** A round button of [color] around [icon]; also used by the call overlay. */
@Composable
internal fun RoundCallButton(color: Color, tag: String, onClick: () -> Unit, size: Dp = 68.dp, icon: @Composable () -> Unit) {
    Box(
        Modifier.size(size).background(color, CircleShape).clickable(onClick = onClick).testTag(tag),
        contentAlignment = Alignment.Center
    ) { icon() }
}
