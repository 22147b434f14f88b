/*
 * Shared Compose building blocks for chat screens: an avatar clipped to a hexagon or circle, a
 * pulsing hexagon border, online and offline dots and labels, message delivery icons, a date
 * separator pill and a sliding notification banner. UserAvatar stacks its layers in one Box. The
 * photo or a gradient fallback comes first. HexagonRotatingBorder is drawn over it when any of the
 * status, moment or online flags is set, and the presence dot goes on top. MessageStatusIcon draws
 * most states with Material icons but hands DELIVERED and READ to SmartGlassesReceiptIcon. The
 * file keeps no mutable state; TeamWord and HexagonShape are immutable values shared across calls.
 */
package id.garleria.android.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.garleria.android.data.model.MessageStatus
import id.garleria.android.ui.theme.ChatFlowTheme
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaSecondary
import kotlin.collections.listOf

// "tim" as a whole word marks a team's avatar, compiled once rather than per avatar drawn
private val TeamWord = Regex("\\btim\\b", RegexOption.IGNORE_CASE)

// Bentuk heksagon untuk avatar
val HexagonShape = GenericShape { size, _ ->
    val width = size.width
    // The radius is half the smaller side, so the hexagon fits bounds that are not square. For
    // example, 48x40 px gives radius 20 and centre (24, 20).
    val height = size.height
    val radius = minOf(width, height) / 2f
    val centerX = width / 2f
    val centerY = height / 2f

    // Membuat heksagon 6 sisi (poligon) menggunakan trigonometri
    for (i in 0 until 6) {
        // Vertices sit at -30, 30, 90, 150, 210 and 270 degrees. Screen y grows downward, so one
        // point faces straight down and one straight up. For a 48 px box, i = 0 gives x = 24 + 24
        // * cos(-30°) ≈ 44.8 and y = 24 - 12 = 12.
        val angleRad = Math.toRadians((i * 60.0) - 30.0)
        val x = centerX + radius * Math.cos(angleRad).toFloat()
        val y = centerY + radius * Math.sin(angleRad).toFloat()
        // The first vertex starts the subpath and each later one adds an edge. close() then joins
        // the top vertex back to the start.
        if (i == 0) {
            moveTo(x, y)
        } else {
            lineTo(x, y)
        }
    }
    close()
}

/**
 * Komponen border heksagon dengan cahaya berdenyut; tidak digambar jika tidak ada Status, Moment, atau Online.
 */
@Composable
fun HexagonRotatingBorder(
    size: Dp,
    hasStatus: Boolean,
    hasMoment: Boolean,
    isOnline: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Returning before rememberInfiniteTransition means no animation runs when there is nothing to
    // show. UserAvatar applies the same guard before calling this.
    if (!hasStatus && !hasMoment && !isOnline) return

    // Denyut cahaya (glowing pulsing) yang berulang bolak-balik
    val infiniteTransition = rememberInfiniteTransition(label = "hexagon_border_glow")
    // glowAlpha goes from 0.45 to 1.0 in 1800 ms and back again, so a full pulse takes 3.6 s.
    // Every brush colour below multiplies its alpha by this value, so the Canvas redraws as it
    // changes.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow_alpha"
    )

    Canvas(modifier = modifier.size(size)) {
        val width = this.size.width
        val height = this.size.height
        // Vertices are pulled 1dp in from the bounds. The 2.4dp stroke is centred on the path, so
        // 1.2dp of it lies on each side of the edge.
        val radius = minOf(width, height) / 2f - 1.dp.toPx()
        val centerX = width / 2f
        val centerY = height / 2f

        // The vertex math is the same as in HexagonShape, apart from the 1dp inset. This keeps the
        // border lined up with a hexagon-clipped avatar of the same size.
        val path = androidx.compose.ui.graphics.Path()
        for (i in 0 until 6) {
            val angleRad = Math.toRadians((i * 60.0) - 30.0)
            val x = centerX + radius * Math.cos(angleRad).toFloat()
            val y = centerY + radius * Math.sin(angleRad).toFloat()
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        path.close()

        // Branch order decides precedence. Status plus moment wins over online, and online wins
        // over status or moment alone. For example, hasStatus = true with isOnline = true gives
        // the green blink. Because of the early return, else is reached only when hasMoment alone
        // is true.
        val brush = when {
            hasStatus && hasMoment -> {
                // Gabungan Status dan Moment
                Brush.sweepGradient(
                    listOf(
                        Color(0xFF00B8D4).copy(alpha = glowAlpha), // Biru-hijau
                        Color(0xFF10B981).copy(alpha = glowAlpha), // Hijau zamrud
                        Color.White.copy(alpha = glowAlpha),       // Putih
                        Color(0xFF00B8D4).copy(alpha = glowAlpha)
                    )
                )
            }
            // Full and 35% alpha alternate around the sweep, which gives two dim arcs between
            // bright ones on top of the overall pulse.
            isOnline -> {
                // Kedip baris hijau menyala (aktif) dan terhalang transparan (blink)
                Brush.sweepGradient(
                    listOf(
                        Color(0xFF10B981).copy(alpha = glowAlpha),
                        Color(0xFF10B981).copy(alpha = glowAlpha * 0.35f),
                        Color(0xFF10B981).copy(alpha = glowAlpha),
                        Color(0xFF10B981).copy(alpha = glowAlpha * 0.35f),
                        Color(0xFF10B981).copy(alpha = glowAlpha)
                    )
                )
            }
            hasStatus -> {
                // Kilau putih lembut untuk Status
                Brush.sweepGradient(
                    listOf(
                        Color.White.copy(alpha = glowAlpha),
                        Color.White.copy(alpha = glowAlpha * 0.4f),
                        Color.White.copy(alpha = glowAlpha)
                    )
                )
            }
            else -> {
                // Moment: gradasi biru-hijau
                Brush.sweepGradient(
                    listOf(
                        Color(0xFF00B8D4).copy(alpha = glowAlpha),
                        Color(0xFF00B8D4).copy(alpha = glowAlpha * 0.4f),
                        Color(0xFF00B8D4).copy(alpha = glowAlpha)
                    )
                )
            }
        }

        // A stroke rather than a fill keeps the avatar underneath visible inside the outline.
        drawPath(
            path = path,
            brush = brush,
            style = Stroke(width = 2.4.dp.toPx())
        )
    }
}

/**
 * The Box children draw in order: image or fallback first, then the border, then the presence dot
 * aligned to the bottom end.
 */
@Composable
fun UserAvatar(
    avatarUrl: String?,
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    showOnlineIndicator: Boolean = false,
    isOnline: Boolean = false,
    hasStatus: Boolean = false,
    hasMoment: Boolean = false,
    useHexagon: Boolean = true,
    isGroupOrTeam: Boolean = false
) {
    // Bentuk avatar Heksagon atau fallback lingkaran biasa
    val clipShape = if (useHexagon) HexagonShape else CircleShape

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        // Foto profil / fallback nama atau Icon Group
        if (!avatarUrl.isNullOrEmpty()) {
            // Only a non-null, non-empty URL loads a remote image. Crop scaling fills the whole
            // clip shape without letterboxing.
            AsyncImage(
                model = avatarUrl,
                contentDescription = name,
                modifier = Modifier
                    .size(size)
                    .clip(clipShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // Tentukan apakah avatar Grup atau Workspace/Tim
            val isGroupChat = isGroupOrTeam || name.contains("grup", ignoreCase = true) ||
                              name.contains(TeamWord) || name.contains("workspace", ignoreCase = true)

            // "grup" and "workspace" match anywhere in the name, but "tim" must be a whole word
            // through TeamWord. So "Tim Desain" counts as a group and "Timothy" does not. An
            // explicit isGroupOrTeam flag also forces the group look.
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(clipShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                GarleriaPrimary,
                                GarleriaSecondary
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (isGroupChat) {
                    // The icon choice uses a plain substring test for "tim", not TeamWord. A name
                    // like "Grup Timur" is treated as a group because of "grup", and then gets the
                    // Work icon because "Timur" contains "tim".
                    val groupIcon = if (name.contains("tim", ignoreCase = true) || name.contains("workspace", ignoreCase = true)) {
                        Icons.Default.Work
                    } else {
                        Icons.Default.Group
                    }
                    Icon(
                        imageVector = groupIcon,
                        contentDescription = name,
                        modifier = Modifier.size(size * 0.5f),
                        tint = Color.White
                    )
                } else {
                    // The first character is uppercased, and an empty name falls back to "R". Font
                    // size follows the avatar: 48dp gives about 20.2sp.
                    val initial = name.take(1).uppercase().ifEmpty { "R" }
                    Text(
                        text = initial,
                        color = Color.White,
                        fontSize = (size.value * 0.42f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Tampilkan border heksagon berdenyut (Status / Moment / Online Blinking)
        if (hasStatus || hasMoment || isOnline) {
            // The border uses the same size as the avatar so its vertices line up with the clip.
            // It is always a hexagon, even when useHexagon is false and the photo is clipped to a
            // circle.
            HexagonRotatingBorder(
                size = size,
                hasStatus = hasStatus,
                hasMoment = hasMoment,
                isOnline = isOnline
            )
        }

        // Titik indikator aktivitas Online / Offline (ditampilkan jika showOnlineIndicator true)
        if (showOnlineIndicator) {
            // This is the same green as the online border, and grey when offline.
            val dotColor = if (isOnline) Color(0xFF10B981) else Color(0xFF9E9E9E)
            // The dot is 28% of the avatar size (48dp gives about 13.4dp). The surface-coloured
            // border separates it from the photo. The test tag changes with isOnline so UI tests
            // can check the state.
            Box(
                modifier = Modifier
                    .size(size * 0.28f)
                    .align(Alignment.BottomEnd)
                    .clip(CircleShape)
                    .background(dotColor)
                    .border(1.5.dp, MaterialTheme.colorScheme.surface, CircleShape)
                    .testTag(if (isOnline) "avatar_online_indicator" else "avatar_offline_indicator")
            )
        }
    }
}

/**
 * Komponen terpisah untuk menampilkan Status Online/Offline.
 */
@Composable
fun RealTimeStatusIndicator(
    isOnline: Boolean,
    lastSeenText: String = "",
    showText: Boolean = true,
    dotSize: Dp = 8.dp,
    modifier: Modifier = Modifier
) {
    // The green and grey here match the avatar dot, so both indicators agree.
    val indicatorColor = if (isOnline) Color(0xFF10B981) else Color(0xFF9E9E9E)
    // Online always wins. A last-seen text is shown only when it has non-whitespace content, and
    // otherwise the label reads "Offline".
    val textLabel = when {
        isOnline -> "Online"
        lastSeenText.isNotBlank() -> lastSeenText
        else -> "Offline"
    }

    Row(
        modifier = modifier
            .testTag("real_time_status_indicator"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(dotSize)
                .clip(CircleShape)
                .background(indicatorColor)
                .testTag(if (isOnline) "status_dot_online" else "status_dot_offline")
        )

        // The spacer is added only with the text, so a dot shown alone has no trailing gap.
        if (showText) {
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = textLabel,
                color = if (isOnline) Color(0xFF10B981) else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp,
                fontWeight = if (isOnline) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}

/**
 * Each MessageStatus value gets a different visual. The caller's tint is used only for SENDING (at
 * 70% alpha) and SENT. FAILED is always red, and the receipt glyph picks its own colours.
 */
@Composable
fun MessageStatusIcon(
    status: MessageStatus,
    modifier: Modifier = Modifier,
    tint: Color = ChatFlowTheme.colors.textSecondary
) {
    // This when is an expression over the enum, so adding a MessageStatus value will not compile
    // until it is given a label. The labels become content descriptions for the Icon branches
    // only.
    val statusText = when (status) {
        MessageStatus.SENDING -> "Mengirim"
        MessageStatus.SENT -> "Terkirim"
        MessageStatus.DELIVERED -> "Tersampaikan"
        MessageStatus.READ -> "Dibaca"
        MessageStatus.FAILED -> "Gagal terkirim"
    }

    when (status) {
        MessageStatus.SENDING -> {
            Icon(
                imageVector = Icons.Default.Schedule,
                contentDescription = statusText,
                modifier = modifier.size(13.dp),
                tint = tint.copy(alpha = 0.7f)
            )
        }
        MessageStatus.SENT -> {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = statusText,
                modifier = modifier.size(14.dp),
                tint = tint
            )
        }
        // DELIVERED and READ both show ">>" and differ only in colour: 85% grey versus green. The
        // 18dp size is larger than the icon branches because the glyph is text.
        MessageStatus.DELIVERED -> {
            SmartGlassesReceiptIcon(status = status, modifier = modifier.size(18.dp))
        }
        MessageStatus.READ -> {
            SmartGlassesReceiptIcon(status = status, modifier = modifier.size(18.dp))
        }
        MessageStatus.FAILED -> {
            Icon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = statusText,
                modifier = modifier.size(14.dp),
                tint = Color(0xFFE53935)
            )
        }
    }
}

@Composable
fun DateHeaderPill(
    text: String,
    modifier: Modifier = Modifier
) {
    // The full-width Box centres the pill horizontally. The 8dp vertical padding keeps space
    // between it and the messages around it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f),
            shadowElevation = 1.dp
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = ChatFlowTheme.colors.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
fun InAppNotificationBanner(
    visible: Boolean,
    title: String,
    message: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // AnimatedVisibility keeps the banner composed while the exit slide and fade run. After that
    // it is removed, so a hidden banner takes no space.
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = androidx.compose.animation.slideInVertically() + androidx.compose.animation.fadeIn(),
        exit = androidx.compose.animation.slideOutVertically() + androidx.compose.animation.fadeOut()
    ) {
        // Padding comes before clickable, so the 12dp outer margin is outside the touch target.
        // Only the rounded surface responds to taps.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clickable(onClick = onClick)
                .testTag("in_app_notification_banner"),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            shadowElevation = 6.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(id.garleria.android.ui.theme.ChatFlowSecondary)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = title,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The message is cut to one line while the title can wrap. This keeps the
                    // banner height predictable for long previews.
                    Text(
                        text = message,
                        fontSize = 12.sp,
                        color = ChatFlowTheme.colors.textSecondary,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * The receipt is a text glyph tinted by status. MessageStatusIcon only passes DELIVERED and READ,
 * but every value still maps to a colour.
 */
@Composable
fun SmartGlassesReceiptIcon(
    status: MessageStatus,
    modifier: Modifier = Modifier
) {
    // SENDING falls to else and gets the same 65% grey as SENT.
    val color = when (status) {
        MessageStatus.SENT -> Color.Gray.copy(alpha = 0.65f)
        MessageStatus.DELIVERED -> Color.Gray.copy(alpha = 0.85f)
        MessageStatus.READ -> Color(0xFF10B981)
        MessageStatus.FAILED -> Color(0xFFE53935)
        else -> Color.Gray.copy(alpha = 0.65f)
    }

    val symbol = when (status) {
        MessageStatus.DELIVERED, MessageStatus.READ -> ">>"
        else -> ">"
    }

    // offset moves the glyph up 1dp when drawn, without changing the space it takes in layout.
    Text(
        text = symbol,
        modifier = modifier.offset(y = (-1).dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
