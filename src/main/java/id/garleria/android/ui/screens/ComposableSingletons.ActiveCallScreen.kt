/*
 * Top-level composable lambdas supply the active call screen's slot content: gray 12sp placeholder
 * text for the notes field, plus white icons for notes, ending the call and the microphone.
 */
package id.garleria.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Placeholder text for the quick-notes field of the active call screen.
internal val callNotesPlaceholder: @Composable () -> Unit = {
  Text(
    text = "Catat keputusan penting rapat di sini...",
    color = Color.Gray,
    fontSize = 12.sp
  )
}

/**
 * Each contentDescription is the label that accessibility services read out, so editing these
 * strings changes what screen readers announce.
 */
internal val callNotesIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Default.NoteAlt,
    contentDescription = "Catatan Kilat",
    tint = Color.White
  )
}

/**
 * The White tint replaces the vector's own color, keeping this icon consistent with the notes and
 * mic icons.
 */
internal val callEndIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Default.CallEnd,
    contentDescription = "Akhiri Panggilan",
    tint = Color.White
  )
}

/**
 * Being a stored val, this lambda is one shared instance that callers can pass as slot content.
 */
internal val callMicIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Default.Mic,
    contentDescription = "Mikrofon",
    tint = Color.White
  )
}
