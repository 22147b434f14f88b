/*
 * Paints a tiled batik wallpaper behind a composable. The modifier picks the background and
 * ornament colours from the config's palette for the current theme. It fills the whole area and,
 * when the config is enabled and the opacity is visible, tiles a flower motif across it. The tiler
 * walks columns left to right and rows top to bottom in steps of one motif size, then hands each
 * centre to the unit painter. The unit painter draws every part at offsets scaled by that motif
 * size, reusing strokes built once per pass.
 */
package id.garleria.android.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws beneath the modified content. When no config is given it uses the SOGAN_KLASIK palette at
 * SEIMBANG opacity, with ornaments enabled.
 */
fun Modifier.batikCanvasWallpaper(
    config: BatikWallpaperConfig = BatikWallpaperConfig(BatikPalette.SOGAN_KLASIK, BatikOpacity.SEIMBANG, true),
    isDarkTheme: Boolean = false,
): Modifier = this.drawBehind {
    val base = if (isDarkTheme) {
        config.palette.darkBg
    } else {
        config.palette.lightBg
    }

    val stroke = if (isDarkTheme) {
        config.palette.darkStroke
    } else {
        config.palette.lightStroke
    }

    val backgroundColor = Color(base)
    // copy replaces whatever alpha the stroke colour carried, so a disabled config yields a fully
    // transparent ornament colour.
    val ornamentColor = Color(stroke).copy(
        alpha = if (config.isEnabled) config.opacity.alpha else 0f,
    )

    // The background is painted even when ornaments are off, so the modifier always covers its
    // full size.
    drawRect(
        color = backgroundColor,
        size = size,
    )

    // The 0.001 threshold skips the whole tiling loop when the opacity rounds to nothing, instead
    // of drawing invisible paths.
    if (config.isEnabled && ornamentColor.alpha > 0.001f) {
        drawBatikKembangMelati(ornamentColor)
    }
}

private fun DrawScope.drawBatikKembangMelati(color: Color) {
    // motifSize is both the grid step and the scale for every offset inside a unit, so changing it
    // resizes the layout but not the petal or stroke sizes in dp.
    val motifSize = 78.dp.toPx()
    val strokeWidth = 1.45.dp.toPx()

    val outlineStroke = Stroke(
        width = strokeWidth,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    )

    val thinStroke = Stroke(
        width = 1.0.dp.toPx(),
        cap = StrokeCap.Round,
    )

    // Starting at minus 0.4 motif lets tiles centred just off the left and top edges still draw
    // their overlapping parts. For example, at density 1 the columns sit at -31.2, 46.8, 124.8 and
    // so on, and the loop continues while x is below the width plus 78.
    var x = -motifSize * 0.4f
    var col = 0

    while (x < size.width + motifSize) {
        // Every odd column is shifted down by half a motif.
        val rowOffset = if (col % 2 == 1) motifSize * 0.5f else 0f

        // At density 1, an odd column starts at -31.2 + 39 = 7.8, which staggers its flowers
        // between those of its neighbours.
        var y = -motifSize * 0.4f + rowOffset

        while (y < size.height + motifSize) {
            drawKembangMelatiUnit(
                centerX = x,
                centerY = y,
                motifSize = motifSize,
                color = color,
                outlineStroke = outlineStroke,
                thinStroke = thinStroke,
            )

            y += motifSize
        }

        x += motifSize
        col += 1
    }
}

/**
 * Draws one motif around the given centre. The branch end and the jewel reach half a motif right
 * of the centre, so each unit spills into the space of the next column.
 */
private fun DrawScope.drawKembangMelatiUnit(
    centerX: Float,
    centerY: Float,
    motifSize: Float,
    color: Color,
    outlineStroke: Stroke,
    thinStroke: Stroke,
) {
    val petalLength = 15.dp.toPx()
    val centerRadius = 4.2.dp.toPx()

    // Five petals, the first one pointing straight up.
    for (index in 0 until 5) {
        // Petals step 72 degrees apart from minus 90 degrees. Because screen y grows downward,
        // index 0 is the top petal and index 1 sits at minus 18 degrees.
        val angle = ((index * 2.0 * PI / 5.0) - PI / 2.0).toFloat()

        val tipX = centerX + cos(angle) * petalLength
        val tipY = centerY + sin(angle) * petalLength

        // The control points sit 0.38 radians to either side at 65% of the petal length. Both
        // controls of each cubic are the same point, which gives the petal its rounded bulge.
        val leftAngle = angle - 0.38f
        val rightAngle = angle + 0.38f

        val leftX = centerX + cos(leftAngle) * petalLength * 0.65f
        val leftY = centerY + sin(leftAngle) * petalLength * 0.65f

        val rightX = centerX + cos(rightAngle) * petalLength * 0.65f
        val rightY = centerY + sin(rightAngle) * petalLength * 0.65f

        val petal = Path().apply {
            moveTo(centerX, centerY)
            // The path already ends back at the centre, so close adds no visible segment.
            cubicTo(leftX, leftY, leftX, leftY, tipX, tipY)
            cubicTo(rightX, rightY, rightX, rightY, centerX, centerY)
            close()
        }

        drawPath(
            path = petal,
            color = color,
            style = outlineStroke,
        )

        // The vein starts at the edge of the centre ring (4.2dp) and stops at 72% of the petal
        // length, so it never crosses the ring or reaches the tip.
        val innerLineStartX = centerX + cos(angle) * centerRadius
        val innerLineStartY = centerY + sin(angle) * centerRadius

        val innerLineEndX = centerX + cos(angle) * (petalLength * 0.72f)
        val innerLineEndY = centerY + sin(angle) * (petalLength * 0.72f)

        drawLine(
            color = color,
            start = Offset(innerLineStartX, innerLineStartY),
            end = Offset(innerLineEndX, innerLineEndY),
            strokeWidth = 1.0.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }

    // The outlined ring is drawn first, then a filled dot in the default fill style sits inside
    // it.
    drawCircle(
        color = color,
        radius = centerRadius,
        center = Offset(centerX, centerY),
        style = outlineStroke,
    )

    drawCircle(
        color = color,
        radius = 1.3.dp.toPx(),
        center = Offset(centerX, centerY),
    )

    // The branch runs from 0.8 petal length down-right of the centre to the point half a motif
    // right and half a motif down.
    val branchSweep = Path().apply {
        val start = Offset(
            x = centerX + petalLength * 0.8f,
            y = centerY + petalLength * 0.8f,
        )

        val control1 = Offset(
            x = centerX + motifSize * 0.28f,
            y = centerY + motifSize * 0.10f,
        )

        val control2 = Offset(
            x = centerX + motifSize * 0.50f - motifSize * 0.15f,
            y = centerY + motifSize * 0.50f + motifSize * 0.05f,
        )

        val end = Offset(
            x = centerX + motifSize * 0.50f,
            y = centerY + motifSize * 0.50f,
        )

        moveTo(start.x, start.y)
        cubicTo(
            control1.x,
            control1.y,
            control2.x,
            control2.y,
            end.x,
            end.y,
        )
    }

    drawPath(
        path = branchSweep,
        color = color,
        style = thinStroke,
    )

    val spiralCenter = Offset(
        x = centerX + motifSize * 0.42f,
        y = centerY - motifSize * 0.18f,
    )

    val spiral = Path().apply {
        // The spiral starts right of the flower, slightly above its centre. It curls through two
        // cubics and ends exactly on spiralCenter.
        moveTo(centerX + petalLength, centerY - petalLength * 0.30f)
        cubicTo(
            spiralCenter.x - 6.dp.toPx(),
            spiralCenter.y - 8.dp.toPx(),
            spiralCenter.x + 8.dp.toPx(),
            spiralCenter.y - 4.dp.toPx(),
            spiralCenter.x + 4.dp.toPx(),
            spiralCenter.y + 6.dp.toPx(),
        )
        cubicTo(
            spiralCenter.x + 1.dp.toPx(),
            spiralCenter.y + 4.dp.toPx(),
            spiralCenter.x - 2.dp.toPx(),
            spiralCenter.y + 1.dp.toPx(),
            spiralCenter.x,
            spiralCenter.y,
        )
    }

    drawPath(
        path = spiral,
        color = color,
        style = thinStroke,
    )

    // The bud is a closed teardrop whose tip lies 8dp down-right of its base, and its base gets a
    // filled dot.
    val budX = centerX + motifSize * 0.34f
    val budY = centerY + motifSize * 0.26f
    val budTipX = budX + 8.dp.toPx()
    val budTipY = budY + 8.dp.toPx()

    val bud = Path().apply {
        moveTo(budX, budY)
        cubicTo(
            budX + 5.dp.toPx(),
            budY,
            budTipX,
            budTipY - 3.dp.toPx(),
            budTipX,
            budTipY,
        )
        cubicTo(
            budTipX - 3.dp.toPx(),
            budTipY,
            budX,
            budY + 5.dp.toPx(),
            budX,
            budY,
        )
        close()
    }

    drawPath(
        path = bud,
        color = color,
        style = outlineStroke,
    )

    drawCircle(
        color = color,
        radius = 1.5.dp.toPx(),
        center = Offset(budX, budY),
    )

    // The leaf sits at the lower left with its tip 11dp left of and 11dp below the base. A 0.9dp
    // midrib is then drawn along that same diagonal.
    val leafBaseX = centerX - motifSize * 0.30f
    val leafBaseY = centerY + motifSize * 0.30f

    val leaf = Path().apply {
        moveTo(leafBaseX, leafBaseY)
        cubicTo(
            leafBaseX - 8.dp.toPx(),
            leafBaseY + 2.dp.toPx(),
            leafBaseX - 11.dp.toPx() + 2.dp.toPx(),
            leafBaseY + 11.dp.toPx() - 4.dp.toPx(),
            leafBaseX - 11.dp.toPx(),
            leafBaseY + 11.dp.toPx(),
        )
        cubicTo(
            leafBaseX - 11.dp.toPx() + 4.dp.toPx(),
            leafBaseY + 11.dp.toPx() - 2.dp.toPx(),
            leafBaseX - 2.dp.toPx(),
            leafBaseY + 8.dp.toPx(),
            leafBaseX,
            leafBaseY,
        )
        close()
    }

    drawPath(
        path = leaf,
        color = color,
        style = thinStroke,
    )

    drawLine(
        color = color,
        start = Offset(leafBaseX, leafBaseY),
        end = Offset(leafBaseX - 11.dp.toPx(), leafBaseY + 11.dp.toPx()),
        strokeWidth = 0.9.dp.toPx(),
    )

    // The jewel lies half a motif right of the centre on the same row. Its dots are placed 60
    // degrees apart on a 4.5dp radius, starting directly to the right.
    val jewel = Offset(
        x = centerX + motifSize * 0.50f,
        y = centerY,
    )

    drawCircle(
        color = color,
        radius = 1.3.dp.toPx(),
        center = jewel,
    )

    // Ring of six dots around the jewel.
    repeat(6) { index ->
        val angle = (index * PI / 3.0).toFloat()

        val px = jewel.x + 4.5.dp.toPx() * cos(angle)
        val py = jewel.y + 4.5.dp.toPx() * sin(angle)

        drawCircle(
            color = color,
            radius = 1.0.dp.toPx(),
            center = Offset(px, py),
        )
    }
}
