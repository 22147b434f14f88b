/*
 * Defines the app's icon set as `ImageVector`s on a 24-unit viewport, and keeps each one after it
 * is first built. Each icon is a lazy property. On first read it calls `builder` to get an empty
 * 24x24 vector, then calls `vec` once per shape, and finally calls `build`. Paths are painted in
 * the order they are added, so a later accent shape covers whatever lies under it. All icons share
 * the private brush constants, though a few create their own one-off `SolidColor`. `TabCalls` has
 * no drawing of its own and hands back the `VoiceCall` instance.
 */
package id.garleria.android.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * GARLERIA brand icons (image-vector) on a 24x24dp grid: white shapes
 * with green, amber, yellow or teal accents.
 */
object GarleriaIcons {

    /**
     * Shared brushes used by many icons; recolouring one of these changes every icon that uses it.
     */
    private val White = SolidColor(Color.White)
    /**
     * Half-alpha white; only the `MoreMenu` spine uses it.
     */
    private val WhiteFaint = SolidColor(Color.White.copy(alpha = 0.5f))
    private val Green = SolidColor(Color(0xFF00E676))
    /**
     * The darker green; only the `MoodEmoji` face and the `NewChat` plus use it, both drawn on top
     * of white.
     */
    private val DeepGreen = SolidColor(Color(0xFF00880C))
    private val Amber = SolidColor(Color(0xFFFFB300))
    private val Yellow = SolidColor(Color(0xFFFFD54F))

    /**
     * Adds one path to the receiver builder. The `content` lambda runs on a fresh `PathBuilder`,
     * and its nodes become the path data. Because `content` is the first parameter, callers pass
     * the lambda by position and the styling by name. With neither `fill` nor `stroke`, the path
     * draws nothing. `strokeW` defaults to 0, so any stroke-only call must set it.
     */
    private fun ImageVector.Builder.vec(
        content: PathBuilder.() -> Unit,
        fill: SolidColor? = null,
        stroke: SolidColor? = null,
        strokeW: Float = 0f,
        cap: StrokeCap = DefaultStrokeLineCap,
        join: StrokeJoin = DefaultStrokeLineJoin
    ) {
        // Each call appends to the receiver, so the order of `vec` calls sets the paint order.
        addPath(
            pathData = PathBuilder().apply(content).nodes,
            fill = fill,
            stroke = stroke,
            strokeLineWidth = strokeW,
            strokeLineCap = cap,
            strokeLineJoin = join
        )
    }

    /**
     * Both the default size and the viewport are 24, so one path unit equals 1dp at default size.
     * Shown at 48dp, a point at (12, 12) lands at 24dp.
     */
    private fun builder(name: String): ImageVector.Builder = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    )

    /** Batik wallpaper preview — thread, amber motif, green diamond and swirls. */
    val BatikWallpaper: ImageVector by lazy {
        // The `by lazy` block runs once, on first access, and later reads return the same built
        // vector.
        builder("GarleriaBatikWallpaper").apply {
            // A straight stroked thread. Its end at (7.5, 9.5) is also where the amber motif
            // starts, so the two shapes touch.
            vec(
                {
                    moveTo(2.5f, 4.5f); lineTo(7.5f, 9.5f)
                },
                stroke = White, strokeW = 1.8f, cap = StrokeCap.Round
            )
            // A closed three-curve blob that starts and ends at (7.5, 9.5); it is filled, not
            // stroked.
            vec(
                {
                    moveTo(7.5f, 9.5f)
                    curveTo(8.5f, 7.5f, 11f, 7.5f, 12f, 9.5f)
                    curveTo(12.5f, 11f, 11f, 12.5f, 9.5f, 12.5f)
                    curveTo(8f, 12.5f, 7f, 11f, 7.5f, 9.5f)
                    close()
                },
                fill = Amber
            )
            // A single open curve, stroked only, leading from the motif toward the green diamond.
            vec(
                {
                    moveTo(11.5f, 10f); curveTo(13.5f, 10f, 14.5f, 11.5f, 14.5f, 13f)
                },
                stroke = White, strokeW = 1.8f, cap = StrokeCap.Round
            )
            vec(
                {
                    // A diamond centred on (15.5, 14.5) with a half-width of 1.5.
                    moveTo(15.5f, 13f); lineTo(17f, 14.5f); lineTo(15.5f, 16f); lineTo(14f, 14.5f); close()
                },
                fill = Green
            )
            // Two subpaths: a loop that returns to (17, 17.5), and a second curve that ends at
            // (20, 17.5). They share the right-hand point at (20, 17.5). Cap and join keep their
            // defaults here.
            vec(
                {
                    moveTo(17f, 16f)
                    curveTo(18.5f, 14.5f, 20f, 16f, 20f, 17.5f)
                    curveTo(20f, 19f, 18.5f, 19f, 17f, 17.5f)
                    moveTo(17f, 19f)
                    curveTo(18.5f, 20.5f, 20f, 19f, 20f, 17.5f)
                },
                stroke = White, strokeW = 1.5f
            )
            // Added last, so this small white diamond at (17, 18) paints over the swirl strokes
            // around it.
            vec(
                {
                    moveTo(17f, 17.5f); lineTo(17.5f, 18f); lineTo(17f, 18.5f); lineTo(16.5f, 18f); close()
                },
                fill = White
            )
        }.build()
    }

    /** "Send" — paper plane with a green diamond accent. */
    val Send: ImageVector by lazy {
        // The white plane is added first, so the green diamond and streaks that follow are painted
        // over it.
        builder("GarleriaSend").apply {
            vec(
                {
                    // The three points (7, 13.8), (12.5, 12) and (7, 10.2) cut a notch into the
                    // plane's tail, so it is not a plain triangle.
                    moveTo(2.5f, 3.2f); lineTo(22.5f, 12f); lineTo(2.5f, 20.8f); lineTo(7f, 13.8f); lineTo(12.5f, 12f); lineTo(7f, 10.2f); close()
                },
                fill = White
            )
            vec(
                {
                    // Spans x from 7.5 to 16 along y = 12, so it covers the notch tip at (12.5,
                    // 12).
                    moveTo(7.5f, 12f); lineTo(11.5f, 10.5f); lineTo(16f, 12f); lineTo(11.5f, 13.5f); close()
                },
                fill = Green
            )
            // The streak brush is built inline at 0.85 alpha rather than taken from a shared
            // constant.
            vec(
                {
                    moveTo(5f, 6.5f); lineTo(14f, 10.5f)
                    moveTo(5f, 17.5f); lineTo(14f, 13.5f)
                },
                stroke = SolidColor(Color.White.copy(alpha = 0.85f)), strokeW = 1.4f, cap = StrokeCap.Round
            )
        }.build()
    }

    /** "Voice note" — audio bars with a green center diamond. */
    val VoiceNote: ImageVector by lazy {
        builder("GarleriaVoiceNote").apply {
            // Seven vertical bars mirrored about x = 12. Round caps extend each end by half the
            // 2.2 width, so the centre bar runs visually from 3.1 to 20.9.
            vec(
                {
                    moveTo(3.5f, 10.5f); lineTo(3.5f, 13.5f)
                    moveTo(6.5f, 8.5f); lineTo(6.5f, 15.5f)
                    moveTo(9.5f, 6.5f); lineTo(9.5f, 17.5f)
                    moveTo(12f, 4.2f); lineTo(12f, 19.8f)
                    moveTo(14.5f, 6.5f); lineTo(14.5f, 17.5f)
                    moveTo(17.5f, 8.5f); lineTo(17.5f, 15.5f)
                    moveTo(20.5f, 10.5f); lineTo(20.5f, 13.5f)
                },
                stroke = White, strokeW = 2.2f, cap = StrokeCap.Round
            )
            // The green diamond is drawn after the bars, so it covers the middle of the centre
            // bar.
            vec(
                { moveTo(12f, 10f); lineTo(13.5f, 12f); lineTo(12f, 14f); lineTo(10.5f, 12f); close() },
                fill = Green
            )
        }.build()
    }

    /** Attachment — rounded diamond frame crossed by a green X around a white center. */
    val Attachment: ImageVector by lazy {
        builder("GarleriaAttachment").apply {
            // A closed outline whose four corners are rounded with cubic curves. Each curve's
            // controls sit 1.2 units in from its endpoints, and the round join softens the
            // straight-to-curve meets.
            vec(
                {
                    moveTo(12f, 3f)
                    lineTo(20f, 11f)
                    curveTo(21.2f, 12.2f, 21.2f, 13.8f, 20f, 15f)
                    lineTo(15f, 20f)
                    curveTo(13.8f, 21.2f, 12.2f, 21.2f, 11f, 20f)
                    lineTo(3f, 12f)
                    curveTo(1.8f, 10.8f, 1.8f, 9.2f, 3f, 8f)
                    lineTo(8f, 3f)
                    curveTo(9.2f, 1.8f, 10.8f, 1.8f, 12f, 3f)
                    close()
                },
                stroke = White, strokeW = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round
            )
            // The two diagonals follow y = x - 1 and y = -x + 23, so they cross at (12, 11). That
            // is one unit above the white diamond's centre at (12, 12).
            vec(
                {
                    moveTo(8.5f, 7.5f); lineTo(15.5f, 14.5f)
                    moveTo(14.5f, 8.5f); lineTo(7.5f, 15.5f)
                },
                stroke = Green, strokeW = 1.8f, cap = StrokeCap.Round
            )
            vec(
                { moveTo(12f, 10.5f); lineTo(13.5f, 12f); lineTo(12f, 13.5f); lineTo(10.5f, 12f); close() },
                fill = White
            )
        }.build()
    }

    /** Camera — viewfinder brackets, green hexagon lens, white aperture and yellow flash. */
    val Camera: ImageVector by lazy {
        builder("GarleriaCamera").apply {
            vec(
                {
                    // Four L-shaped corner brackets, each arm 4.5 long. They leave open gaps
                    // between x 8.5 and 15.5, and between y 8.5 and 15.5.
                    moveTo(3f, 8.5f); lineTo(3f, 4f); lineTo(8.5f, 4f)
                    moveTo(15.5f, 4f); lineTo(21f, 4f); lineTo(21f, 8.5f)
                    moveTo(3f, 15.5f); lineTo(3f, 20f); lineTo(8.5f, 20f)
                    moveTo(15.5f, 20f); lineTo(21f, 20f); lineTo(21f, 15.5f)
                },
                stroke = White, strokeW = 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round
            )
            // The hexagon lens is stroked only, so the white aperture inside it stays on a
            // transparent background.
            vec(
                {
                    moveTo(12f, 7f); lineTo(16.5f, 9.5f); lineTo(16.5f, 14.5f); lineTo(12f, 17f); lineTo(7.5f, 14.5f); lineTo(7.5f, 9.5f); close()
                },
                stroke = Green, strokeW = 1.8f, join = StrokeJoin.Round
            )
            vec(
                { moveTo(12f, 9.5f); lineTo(14.5f, 12f); lineTo(12f, 14.5f); lineTo(9.5f, 12f); close() },
                fill = White
            )
            // A yellow diamond centred on (17, 7.5), above and right of the lens.
            vec(
                {
                    moveTo(17f, 6.5f); lineTo(18f, 7.5f); lineTo(17f, 8.5f); lineTo(16f, 7.5f); close()
                },
                fill = Yellow
            )
        }.build()
    }

    /** Mood/Emoji — four-point sparkle with amber rays, green eyes and smile. */
    val MoodEmoji: ImageVector by lazy {
        builder("GarleriaMoodEmoji").apply {
            vec(
                {
                    // Four curves, each running from one tip to the next, with both control points
                    // pulled toward the centre lines. This pinches the sides into a four-point
                    // star with tips at 2.5 and 21.5.
                    moveTo(12f, 2.5f)
                    curveTo(12f, 7f, 17f, 12f, 21.5f, 12f)
                    curveTo(17f, 12f, 12f, 17f, 12f, 21.5f)
                    curveTo(12f, 17f, 7f, 12f, 2.5f, 12f)
                    curveTo(7f, 12f, 12f, 7f, 12f, 2.5f)
                    close()
                },
                fill = White
            )
            vec(
                {
                    // Four short diagonal rays, one in each corner, each pointing toward the
                    // centre.
                    moveTo(6.5f, 6.5f); lineTo(8f, 8f)
                    moveTo(17.5f, 6.5f); lineTo(16f, 8f)
                    moveTo(6.5f, 17.5f); lineTo(8f, 16f)
                    moveTo(17.5f, 17.5f); lineTo(16f, 16f)
                },
                stroke = Amber, strokeW = 1.5f, cap = StrokeCap.Round
            )
            vec(
                {
                    // Each eye is an upward arc whose controls sit one unit above its endpoints.
                    moveTo(8.5f, 10.5f); curveTo(9.2f, 9.5f, 10f, 9.5f, 10.5f, 10.5f)
                    moveTo(13.5f, 10.5f); curveTo(14f, 9.5f, 14.8f, 9.5f, 15.5f, 10.5f)
                },
                stroke = DeepGreen, strokeW = 1.8f, cap = StrokeCap.Round
            )
            vec(
                {
                    // The endpoints are at y = 13 and the controls at y = 16, so the curve's
                    // midpoint is at (13 + 3·16 + 3·16 + 13) / 8 = 15.25.
                    moveTo(9f, 13f); curveTo(10f, 16f, 14f, 16f, 15f, 13f)
                },
                stroke = DeepGreen, strokeW = 2f, cap = StrokeCap.Round
            )
        }.build()
    }

    /** Voice Call — outer white and inner green sound arcs around a white diamond. */
    val VoiceCall: ImageVector by lazy {
        builder("GarleriaVoiceCall").apply {
            vec(
                {
                    // Two open arcs mirrored about x = 12, each a single cubic bulging 4 units
                    // outward.
                    moveTo(6.5f, 4.5f)
                    curveTo(2.5f, 8f, 2.5f, 16f, 6.5f, 19.5f)
                    moveTo(17.5f, 4.5f)
                    curveTo(21.5f, 8f, 21.5f, 16f, 17.5f, 19.5f)
                },
                stroke = White, strokeW = 2.4f, cap = StrokeCap.Round
            )
            vec(
                {
                    // Inner arcs mirrored the same way, thinner and closer in.
                    moveTo(9f, 7.5f)
                    curveTo(7f, 10f, 7f, 14f, 9f, 16.5f)
                    moveTo(15f, 7.5f)
                    curveTo(17f, 10f, 17f, 14f, 15f, 16.5f)
                },
                stroke = Green, strokeW = 1.8f, cap = StrokeCap.Round
            )
            vec(
                {
                    // A diamond centred on (12, 12), between the inner arcs.
                    moveTo(12f, 9f); lineTo(14.5f, 12f); lineTo(12f, 15f); lineTo(9.5f, 12f); close()
                },
                fill = White
            )
        }.build()
    }

    /** Video Call — rounded camera body, lens flap and green plus. */
    val VideoCall: ImageVector by lazy {
        builder("GarleriaVideoCall").apply {
            vec(
                {
                    // A rounded body spanning x 1.5 to 17 and y 6.5 to 17.5. Its right side at x =
                    // 17 is where the flap begins.
                    moveTo(3.5f, 6.5f); lineTo(15f, 6.5f); curveTo(16.5f, 6.5f, 17f, 7.5f, 17f, 9f); lineTo(17f, 15f); curveTo(17f, 16.5f, 16.5f, 17.5f, 15f, 17.5f); lineTo(3.5f, 17.5f); curveTo(2.2f, 17.5f, 1.5f, 16.5f, 1.5f, 15.5f); lineTo(1.5f, 8.5f); curveTo(1.5f, 7.5f, 2.2f, 6.5f, 3.5f, 6.5f); close()
                },
                stroke = White, strokeW = 2f, join = StrokeJoin.Round
            )
            // A trapezoid flap that widens from 4.4 units at x = 17 to 11 units at x = 22.5.
            vec(
                { moveTo(17f, 9.8f); lineTo(22.5f, 6.5f); lineTo(22.5f, 17.5f); lineTo(17f, 14.2f); close() },
                fill = White
            )
            vec(
                { moveTo(6.5f, 12f); lineTo(12f, 12f); moveTo(9.25f, 9.25f); lineTo(9.25f, 14.75f) },
                stroke = Green, strokeW = 1.5f
            )
        }.build()
    }

    /** "Search" — magnifier with green crosshair ticks. */
    val Search: ImageVector by lazy {
        builder("GarleriaSearch").apply {
            vec(
                {
                    // Four cubics approximate a circle of radius 7.5 centred on (11, 11). The
                    // control offset of 4.14 is about 0.552 × 7.5, the usual value for a
                    // quarter-circle fit.
                    moveTo(11f, 3.5f)
                    curveTo(15.14f, 3.5f, 18.5f, 6.86f, 18.5f, 11f)
                    curveTo(18.5f, 15.14f, 15.14f, 18.5f, 11f, 18.5f)
                    curveTo(6.86f, 18.5f, 3.5f, 15.14f, 3.5f, 11f)
                    curveTo(3.5f, 6.86f, 6.86f, 3.5f, 11f, 3.5f)
                    close()
                },
                stroke = White, strokeW = 2.2f
            )
            vec(
                {
                    // Four 2-unit ticks, placed from 5.5 down to 3.5 units from the centre, so
                    // they sit inside the ring.
                    moveTo(11f, 5.5f); lineTo(11f, 7.5f)
                    moveTo(11f, 14.5f); lineTo(11f, 16.5f)
                    moveTo(5.5f, 11f); lineTo(7.5f, 11f)
                    moveTo(14.5f, 11f); lineTo(16.5f, 11f)
                },
                stroke = Green, strokeW = 1.8f, cap = StrokeCap.Round
            )
            // The handle starts at (16.5, 16.5), about 7.78 from the centre, just past the ring's
            // 7.5 radius.
            vec({ moveTo(16.5f, 16.5f); lineTo(21.5f, 21.5f) }, stroke = White, strokeW = 2.8f, cap = StrokeCap.Round)
        }.build()
    }

    /** "More" — three stacked diamonds on a faint spine, the middle one green. */
    val MoreMenu: ImageVector by lazy {
        builder("GarleriaMoreMenu").apply {
            // The spine is added first, so the diamonds that follow are painted over it.
            vec({ moveTo(12f, 6f); lineTo(12f, 18f) }, stroke = WhiteFaint, strokeW = 1.2f)
            // The diamonds are centred at y = 6, 12 and 18 with a half-height of 3.5, so
            // neighbours overlap by one unit. Each later diamond covers the one before it there.
            vec({ moveTo(12f, 2.5f); lineTo(15.5f, 6f); lineTo(12f, 9.5f); lineTo(8.5f, 6f); close() }, fill = White)
            vec({ moveTo(12f, 8.5f); lineTo(15.5f, 12f); lineTo(12f, 15.5f); lineTo(8.5f, 12f); close() }, fill = Green)
            vec({ moveTo(12f, 14.5f); lineTo(15.5f, 18f); lineTo(12f, 21.5f); lineTo(8.5f, 18f); close() }, fill = White)
        }.build()
    }

    /** "Broadcast" — diamond on a stand with two radiating arcs. */
    val Broadcast: ImageVector by lazy {
        builder("GarleriaBroadcast").apply {
            // The diamond's bottom tip at (12, 14) is where the stand starts.
            vec({ moveTo(12f, 8f); lineTo(15f, 11f); lineTo(12f, 14f); lineTo(9f, 11f); close() }, fill = White)
            vec({ moveTo(12f, 14f); lineTo(12f, 21f); moveTo(8.5f, 21f); lineTo(15.5f, 21f) }, stroke = White, strokeW = 2f, cap = StrokeCap.Round)
            // The inner arc, with controls 2 units above its ends.
            vec({ moveTo(7.5f, 7.5f); curveTo(10f, 5.5f, 14f, 5.5f, 16.5f, 7.5f) }, stroke = White, strokeW = 2f, cap = StrokeCap.Round)
            // The outer arc, wider and with higher controls at y = 1.8.
            vec({ moveTo(4.5f, 4.5f); curveTo(8.5f, 1.8f, 15.5f, 1.8f, 19.5f, 4.5f) }, stroke = White, strokeW = 2f, cap = StrokeCap.Round)
        }.build()
    }

    /** "New chat" — speech bubble with a dark green plus. */
    val NewChat: ImageVector by lazy {
        builder("GarleriaNewChat").apply {
            // A single filled polygon: the bubble body plus a tail down to (6, 21).
            vec(
                { moveTo(12f, 3f); lineTo(20f, 9.5f); lineTo(17f, 17f); lineTo(11f, 17f); lineTo(6f, 21f); lineTo(6.5f, 16.5f); lineTo(4f, 13f); lineTo(4f, 9.5f); close() },
                fill = White
            )
            // A plus centred on (12, 11.5), each arm 6 long, painted over the bubble.
            vec({ moveTo(12f, 8.5f); lineTo(12f, 14.5f); moveTo(9f, 11.5f); lineTo(15f, 11.5f) }, stroke = DeepGreen, strokeW = 2.2f, cap = StrokeCap.Round)
        }.build()
    }

    // ── Tab bar ───────────────────────────────────────────────────────────

    val TabChat: ImageVector by lazy {
        builder("GarleriaTabChat").apply {
            // A filled front bubble with its tail at (7, 16.5).
            vec({ moveTo(4f, 4f); lineTo(17f, 4f); lineTo(17f, 13f); lineTo(11f, 13f); lineTo(7f, 16.5f); lineTo(7f, 13f); lineTo(4f, 13f); close() }, fill = White)
            // An open polyline that is never closed, drawn as an outline behind the bubble.
            vec({ moveTo(12f, 15f); lineTo(18f, 15f); lineTo(20f, 18.5f); lineTo(20f, 10f) }, stroke = White, strokeW = 1.8f, cap = StrokeCap.Round)
        }.build()
    }

    val TabMoments: ImageVector by lazy {
        builder("GarleriaTabMoments").apply {
            vec(
                {
                    // Four separate arcs that leave short gaps, for example from (20.5, 11) to
                    // (20.5, 13). Without them the ring would look continuous.
                    moveTo(12f, 3f); curveTo(16.5f, 3f, 20f, 6.5f, 20.5f, 11f)
                    moveTo(20.5f, 13f); curveTo(20f, 17.5f, 16.5f, 21f, 12f, 21f)
                    moveTo(10.5f, 20.8f); curveTo(6f, 20f, 3f, 16.5f, 3f, 12f)
                    moveTo(3.2f, 10f); curveTo(4f, 6f, 7.5f, 3.2f, 10.5f, 3f)
                },
                stroke = White, strokeW = 2.2f, cap = StrokeCap.Round
            )
            // The filled centre diamond spans 7 units on each axis.
            vec({ moveTo(12f, 7.5f); lineTo(15.5f, 12f); lineTo(12f, 16.5f); lineTo(8.5f, 12f); close() }, fill = White)
        }.build()
    }

    val TabPay: ImageVector by lazy {
        builder("GarleriaTabPay").apply {
            // The diamond frame is stroked with round joins; its tips sit 2.5 units from each
            // edge.
            vec({ moveTo(12f, 2.5f); lineTo(21.5f, 12f); lineTo(12f, 21.5f); lineTo(2.5f, 12f); close() }, stroke = White, strokeW = 2f, join = StrokeJoin.Round)
            vec(
                {
                    // A single closed subpath, so the fill has no hole; the glyph comes from the
                    // outline alone.
                    moveTo(8.5f, 7.5f); lineTo(11f, 7.5f); curveTo(13f, 7.5f, 14.5f, 8.5f, 14.5f, 10.2f); curveTo(14.5f, 11.8f, 13.2f, 12.8f, 11.5f, 12.8f); lineTo(10.5f, 12.8f); lineTo(13.8f, 16.5f); lineTo(11.8f, 16.5f); lineTo(9f, 13.2f); lineTo(9f, 16.5f); lineTo(7.5f, 16.5f); lineTo(7.5f, 7.5f); close()
                },
                fill = White
            )
        }.build()
    }

    val TabHub: ImageVector by lazy {
        builder("GarleriaTabHub").apply {
            // Three filled hexagons centred at (12, 6.5), (6.5, 16.5) and (17.5, 16.5), each 7
            // wide and 8 tall.
            vec({ moveTo(12f, 2.5f); lineTo(15.5f, 4.5f); lineTo(15.5f, 8.5f); lineTo(12f, 10.5f); lineTo(8.5f, 8.5f); lineTo(8.5f, 4.5f); close() }, fill = White)
            vec({ moveTo(6.5f, 12.5f); lineTo(10f, 14.5f); lineTo(10f, 18.5f); lineTo(6.5f, 20.5f); lineTo(3f, 18.5f); lineTo(3f, 14.5f); close() }, fill = White)
            vec({ moveTo(17.5f, 12.5f); lineTo(21f, 14.5f); lineTo(21f, 18.5f); lineTo(17.5f, 20.5f); lineTo(14f, 18.5f); lineTo(14f, 14.5f); close() }, fill = White)
        }.build()
    }

    /**
     * This returns the same instance as `VoiceCall`, so the first read of either builds it and the
     * name stays `GarleriaVoiceCall`.
     */
    val TabCalls: ImageVector by lazy { VoiceCall }

    // ── Attachment types ──────────────────────────────────────────────────

    val Gallery: ImageVector by lazy {
        builder("GarleriaGallery").apply {
            // The frame is a stroked rectangle from (3, 4) to (21, 20).
            vec({ moveTo(3f, 4f); lineTo(21f, 4f); lineTo(21f, 20f); lineTo(3f, 20f); close() }, stroke = White, strokeW = 2f, join = StrokeJoin.Round)
            // A small diamond in the upper left of the frame.
            vec({ moveTo(8.5f, 7f); lineTo(10.5f, 9f); lineTo(8.5f, 11f); lineTo(6.5f, 9f); close() }, fill = White)
            // A filled mountain polygon whose base at y = 18 sits inside the frame.
            vec({ moveTo(4.5f, 18f); lineTo(10f, 11.5f); lineTo(14f, 15f); lineTo(16.5f, 12.5f); lineTo(19.5f, 18f); close() }, fill = White)
        }.build()
    }

    val Document: ImageVector by lazy {
        builder("GarleriaDocument").apply {
            // The outline cuts the top-right corner from (14, 3) to (20, 9).
            vec({ moveTo(4f, 3f); lineTo(14f, 3f); lineTo(20f, 9f); lineTo(20f, 21f); lineTo(4f, 21f); close() }, stroke = White, strokeW = 2f, join = StrokeJoin.Round)
            // The fold is an open stroke along the same corner cut, from (14, 3) down to (14, 9)
            // and across to (20, 9).
            vec({ moveTo(14f, 3f); lineTo(14f, 9f); lineTo(20f, 9f) }, stroke = White, strokeW = 2f, join = StrokeJoin.Round)
            vec({ moveTo(10.5f, 11f); lineTo(13.5f, 14f); lineTo(10.5f, 17f); lineTo(7.5f, 14f); close() }, fill = White)
        }.build()
    }

    /**
     * Five bars mirrored about x = 12, four units apart, with the tallest in the middle. Unlike
     * `VoiceNote`, there is no centre accent.
     */
    val Audio: ImageVector by lazy {
        builder("GarleriaAudio").apply {
            vec(
                {
                    moveTo(4f, 10f); lineTo(4f, 14f)
                    moveTo(8f, 6f); lineTo(8f, 18f)
                    moveTo(12f, 3f); lineTo(12f, 21f)
                    moveTo(16f, 7f); lineTo(16f, 17f)
                    moveTo(20f, 10f); lineTo(20f, 14f)
                },
                stroke = White, strokeW = 2.4f, cap = StrokeCap.Round
            )
        }.build()
    }

    val Contact: ImageVector by lazy {
        builder("GarleriaContact").apply {
            // A stroked octagon with each corner cut by 4 units.
            vec({ moveTo(7f, 3f); lineTo(17f, 3f); lineTo(21f, 7f); lineTo(21f, 17f); lineTo(17f, 21f); lineTo(7f, 21f); lineTo(3f, 17f); lineTo(3f, 7f); close() }, stroke = White, strokeW = 2f, join = StrokeJoin.Round)
            vec({ moveTo(12f, 6.5f); lineTo(14.5f, 9f); lineTo(12f, 11.5f); lineTo(9.5f, 9f); close() }, fill = White)
            // The shoulders are one open curve with both controls at y = 14, so the midpoint of
            // the curve sits near y = 15.
            vec({ moveTo(7.5f, 17.5f); curveTo(7.5f, 14f, 16.5f, 14f, 16.5f, 17.5f) }, stroke = White, strokeW = 2f, cap = StrokeCap.Round)
        }.build()
    }

    val Location: ImageVector by lazy {
        builder("GarleriaLocation").apply {
            // The outline is four cubics. The two lower ones meet at (12, 22) with controls placed
            // on that same point, which keeps the tip sharp instead of rounded.
            vec(
                { moveTo(12f, 2.5f); curveTo(7.8f, 2.5f, 4.5f, 5.8f, 4.5f, 10f); curveTo(4.5f, 15.5f, 12f, 22f, 12f, 22f); curveTo(12f, 22f, 19.5f, 15.5f, 19.5f, 10f); curveTo(19.5f, 5.8f, 16.2f, 2.5f, 12f, 2.5f); close() },
                fill = White
            )
            // The teal brush is built inline here instead of being a shared constant, unlike the
            // other accent colours.
            vec(
                { moveTo(12f, 7.5f); lineTo(14.5f, 10f); lineTo(12f, 12.5f); lineTo(9.5f, 10f); close() },
                fill = SolidColor(Color(0xFF00BFA5))
            )
        }.build()
    }


}
