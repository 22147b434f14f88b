/*
 * Draws a round action button in the bottom-right corner of a 240dp box. While the caller-owned
 * isOpen flag is true, it fans a set of item buttons out along an arc, with a thin line to each.
 * The ring keeps no state of its own: the main button and every item report taps through
 * onToggleOpen, and the caller must flip isOpen. The lines and the item buttons are placed by the
 * same angle formula in two separate layers, so any change to the arc or radius must be made in
 * both.
 */
package id.garleria.android.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import id.garleria.android.ui.theme.GarleriaPrimary
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun RadialCommandRing(
    isOpen: Boolean,
    onToggleOpen: () -> Unit,
    primaryIcon: ImageVector? = null,
    primaryContentDescription: String,
    items: List<RadialCommandItem>,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.size(240.dp),
        contentAlignment = Alignment.BottomEnd,
    ) {
        // The lines only fade in and out, while the items below also scale, so the two layers
        // animate independently.
        AnimatedVisibility(
            visible = isOpen,
            enter = fadeIn(animationSpec = spring(stiffness = 1500f)),
            exit = fadeOut(),
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The centre is the middle of the 56dp main button, which sits 28dp in from the
                // bottom and right edges, so every line starts under it.
                val centerX = size.width - 28.dp.toPx()
                val centerY = size.height - 28.dp.toPx()
                val radius = 96.dp.toPx()
                // Items fan out over a 135° arc starting left of the main button.
                val arcStart = -PI
                val arcSweep = 3 * PI / 4

                for (index in items.indices) {
                    // Spacing example: with four items the step is (3π/4)/3 = π/4, giving -π,
                    // -3π/4, -π/2 and -π/4, that is left, up-left, straight up and up-right,
                    // because screen y grows downward and a negative sine points up. With one item
                    // the divisor is clamped to 1, so that item lands at -π, directly left. With
                    // no items nothing is drawn.
                    val angle = arcSweep / (items.size - 1).coerceAtLeast(1) * index + arcStart
                    val x = centerX + (cos(angle) * radius).toFloat()
                    val y = centerY + (sin(angle) * radius).toFloat()
                    drawLine(
                        color = Color(0xFF00E5FF).copy(alpha = 0.4f),
                        start = Offset(centerX, centerY),
                        end = Offset(x, y),
                        strokeWidth = 1.8f.dp.toPx(),
                    )
                }
            }
        }

        AnimatedVisibility(
            visible = isOpen,
            enter = fadeIn(animationSpec = spring(stiffness = 1500f)) + scaleIn(
                animationSpec = spring(dampingRatio = 0.5f),
                initialScale = 0.3f,
            ),
            exit = fadeOut() + scaleOut(targetScale = 0.3f),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
                items.forEachIndexed { index, item ->
                    val arcStart = -PI
                    val arcSweep = 3 * PI / 4
                    // This must match the line angle in the Canvas above, or the items drift off
                    // their line ends.
                    val angle = index * (arcSweep / (items.size - 1).coerceAtLeast(1)) + arcStart
                    // This is the same 96 as the Canvas radius, applied here as a dp count instead
                    // of pixels.
                    val radius = 96
                    // Half the 46dp item is added back, so the item's centre, not its corner,
                    // lands on the spoke's end.
                    val offsetX = -28.dp + 23.dp + (cos(angle) * radius).dp
                    // Example: index 0 at -π gives offsetX = -5 - 96 = -101dp and offsetY ≈ -5dp,
                    // putting the item's centre 96dp left of the main button's centre.
                    val offsetY = -28.dp + 23.dp + (sin(angle) * radius).dp

                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(offsetX, offsetY)
                            .clickable {
                                // The item's action runs before the toggle. Items exist only while
                                // the ring is open, so the toggle asks the caller to close it.
                                item.onClick()
                                onToggleOpen()
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Surface(
                            modifier = Modifier.size(46.dp),
                            shape = CircleShape,
                            color = item.color,
                            shadowElevation = 6.dp,
                        ) {
                            Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
                                Icon(
                                    imageVector = item.icon,
                                    contentDescription = item.label,
                                    modifier = Modifier.size(22.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Declared last, so it draws above the lines and items and stays tappable whether the ring
        // is open or closed.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(56.dp)
                .clickable { onToggleOpen() },
            shape = CircleShape,
            color = GarleriaPrimary,
            shadowElevation = 8.dp,
        ) {
            Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = primaryIcon ?: Icons.Default.Add,
                    contentDescription = primaryContentDescription,
                    modifier = Modifier.size(26.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
