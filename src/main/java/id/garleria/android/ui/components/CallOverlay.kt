/*
 * Draws the active call full screen. It uses the group grid when a non-private conversation
 * carries the call's contact name and the one-to-one layout otherwise. Every control action goes
 * straight to ChatRepository (mute, speaker, video, end). The ActiveCall argument is only read, so
 * the display changes only when a new call value is passed in. The status line shows mm:ss once
 * connected: 125 seconds becomes "02:05". The control row and the round toggle are internal, so
 * other call screens in the module can reuse them.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.data.model.CallType
import id.garleria.android.data.model.ConversationType
import id.garleria.android.data.repository.ChatRepository
import id.garleria.android.ui.screens.SpatialGridCallScreen
import id.garleria.android.ui.screens.callNotesPlaceholder
import id.garleria.android.ui.screens.callNotesIcon
import id.garleria.android.ui.screens.callEndIcon
import id.garleria.android.ui.screens.callMicIcon

/**
 * Colours used only here: the dark backdrop behind the call and the red of the end button.
 */
private val CallBackdrop = Color(0xFF121010)
private val EndRed = Color(0xFFE53935)

/** The call in progress over any screen: the group grid for a group or team call, else the one-to-one call screen. */
@Composable
fun CallOverlay(callSession: ChatRepository.ActiveCall) {
    val conversations by ChatRepository.conversations.collectAsState()
    // Group detection goes by name. It is true when any conversation that is not PRIVATE has the
    // same name as callSession.contactName. A group named "Tim A" and a call with contactName "Tim
    // A" pick the grid, while a private chat with that name does not count.
    val isGroupCall = conversations.any { it.name == callSession.contactName && it.type != ConversationType.PRIVATE }
    Surface(Modifier.fillMaxSize().testTag("call_overlay"), color = CallBackdrop) {
        if (isGroupCall) SpatialGridCallScreen(callSession) else ActiveCallScreen(callSession)
    }
}

/** The call's timer (mm:ss) once connected, else its dialling status. */
internal fun callStatusLine(call: ChatRepository.ActiveCall): String =
    if (call.isConnected) "%02d:%02d".format(call.durationSeconds / 60, call.durationSeconds % 60) else call.statusText

/**
 * The one-to-one layout. The call state comes from the argument and the hand, notes panel and
 * notes text are local UI state that the repository never sees.
 */
@Composable
private fun ActiveCallScreen(call: ChatRepository.ActiveCall) {
    // The hand flag and the notes panel flag use rememberSaveable, so they survive a configuration
    // change. The notes text below uses plain remember, so it is lost on one.
    var isHandRaised by rememberSaveable { mutableStateOf(false) }
    var showNotes by rememberSaveable { mutableStateOf(false) }
    val notes = remember { mutableStateOf("") }
    // The controls keep to the bottom edge whatever the height left for the overlay
    Box(Modifier.fillMaxSize().padding(24.dp)) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { showNotes = !showNotes }, content = callNotesIcon)
                // The hand-raise state and its flip are passed in, so the overlay itself holds no
                // copy of the state.
                CallReactionOverlay(isHandRaised, { isHandRaised = !isHandRaised })
            }
            Spacer(Modifier.height(24.dp))
            UserAvatar(call.contactAvatar, call.contactName, size = 104.dp)
            Spacer(Modifier.height(12.dp))
            Text(call.contactName, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Any call type other than VIDEO is labelled as a voice call.
            Text(if (call.type == CallType.VIDEO) "Panggilan Video" else "Panggilan Suara", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            // The test tag lets UI tests read the timer or the dialling status.
            Text(callStatusLine(call), Modifier.testTag("call_status"), color = Color.White, fontSize = 16.sp)
            // The notes field is added only while the panel is open. Its text stays in notes while
            // hidden, because the state lives outside this branch.
            if (showNotes) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), placeholder = callNotesPlaceholder)
            }
        }
        // Aligning to BottomCenter of the outer Box pins the controls to the bottom, apart from
        // the column above.
        Box(Modifier.align(Alignment.BottomCenter)) {
            // Mute is passed as the leading slot, so it sits first in the row, before speaker,
            // video and end.
            CallControls(call, callEndIcon) { CallToggle(call.isMuted, "call_mute", { ChatRepository.toggleCallMute() }, callMicIcon) }
        }
    }
}

/** The screen's own [leading] controls, then speaker, video and end (drawn with [endIcon]). */
@Composable
internal fun CallControls(call: ChatRepository.ActiveCall, endIcon: @Composable () -> Unit, leading: @Composable () -> Unit) {
    // SpaceEvenly spreads the leading controls, the two toggles and the end button across the full
    // width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        leading()
        CallToggle(call.isSpeakerOn, "call_speaker", { ChatRepository.toggleCallSpeaker() }) {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, "Speaker", tint = Color.White)
        }
        // The highlight flag is inverted, so the button is filled brighter while video is off. The
        // icon follows the same flag.
        CallToggle(!call.isVideoEnabled, "call_video", { ChatRepository.toggleCallVideo() }) {
            Icon(if (call.isVideoEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff, "Video", tint = Color.White)
        }
        // The end button is 56 dp and red, larger than the 44 dp toggles.
        RoundCallButton(EndRed, "call_end", { ChatRepository.endCall() }, 56.dp, endIcon)
    }
}

/** A round control, filled brighter while [active] (muted, speaker on, video off, panel open). */
@Composable
internal fun CallToggle(active: Boolean, tag: String, onClick: () -> Unit, icon: @Composable () -> Unit) =
    RoundCallButton(Color.White.copy(alpha = if (active) 0.45f else 0.15f), tag, onClick, 44.dp, icon)
