/*
 * Shows a user's presence beside their avatar. PresenceAvatarWithIndicator reads the shared peers
 * list from ChatRepository's flow, finds the user by id and passes the resulting online flag to
 * UserAvatar. OnlineStatusDot draws the dot on its own: its color fades between green and grey,
 * and a translucent ring pulses behind it while the user is online.
 */
package id.garleria.android.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import id.garleria.android.data.model.User
import id.garleria.android.data.repository.ChatRepository

@Composable
fun PresenceAvatarWithIndicator(
    userId: String,
    avatarUrl: String?,
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 52.dp,
    isGroupOrTeam: Boolean = false,
    hasStatus: Boolean = false,
    hasMoment: Boolean = false
) {
    // collectAsState recomposes this avatar on every emission. If no peer has this id, or the list
    // is empty, isOnline falls back to false.
    val peersList by ChatRepository.availableUsersFlow.collectAsState()
    // Match the peer by id: two users may share a display name
    val isOnline = peersList.find { it.id == userId }?.isOnline ?: false

    // The 6dp margin leaves 3dp on each side, so a 52dp avatar sits in a 58dp box.
    Box(
        modifier = modifier
            .size(size + 6.dp) // Slightly larger than the avatar itself
            .testTag("presence_avatar_container_$userId"),
        contentAlignment = Alignment.Center
    ) {
        // Groups and teams always get isOnline false, even if a peer with the same id is online.
        UserAvatar(
            avatarUrl = avatarUrl,
            name = name,
            size = size,
            isGroupOrTeam = isGroupOrTeam,
            isOnline = !isGroupOrTeam && isOnline, // presence dot for DMs only
            hasStatus = hasStatus,
            hasMoment = hasMoment
        )
    }
}

@Composable
fun OnlineStatusDot(
    isOnline: Boolean,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 52.dp,
    dotSize: Dp = 14.dp
) {
    // Emerald green (online) & grey (offline)
    val onlineGreen = Color(0xFF10B981)
    val offlineGrey = Color(0xFF9E9E9E)

    // Each change of isOnline fades the color over 350ms instead of switching at once.
    val dotColor = animateColorAsState(
        targetValue = if (isOnline) onlineGreen else offlineGrey,
        animationSpec = tween(durationMillis = 350),
        label = "presence_dot_color"
    ).value

    // Continuous pulsing effect when Online
    val infiniteTransition = rememberInfiniteTransition(label = "pulse_transition")
    // The scale rises from 1 to 1.35 over 1400ms and then falls back, so a 14dp ring swells to
    // about 18.9dp. The transition is created even while offline, but only the ring reads it.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_scale"
    )

    // Box stacks its children in order, so the ring drawn first sits beneath the solid dot.
    Box(
        modifier = modifier
            .testTag(if (isOnline) "presence_dot_online" else "presence_dot_offline"),
        contentAlignment = Alignment.Center
    ) {
        // Outer translucent pulsing ring (only visible when online)
        if (isOnline) {
            // Scale changes only drawing, not layout, so the ring grows past dotSize without
            // pushing the dot aside.
            Box(
                modifier = Modifier
                    .size(dotSize)
                    .scale(pulseScale)
                    .clip(CircleShape)
                    .background(onlineGreen.copy(alpha = 0.28f))
            )
        }

        // Solid status dot with surface-colored stroke border
        Box(
            modifier = Modifier
                .size(dotSize)
                .clip(CircleShape)
                .background(dotColor)
                .border(
                    width = 2.dp,
                    color = MaterialTheme.colorScheme.surface,
                    shape = CircleShape
                )
        )
    }
}
