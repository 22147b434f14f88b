/*
 * Builds the app's Material 3 theme and tints its background by the local hour of day.
 * ChatFlowTheme picks the light or dark base scheme. It replaces the background with an animated
 * hour-based colour and pulls the surface partway toward that colour. It then builds a matching
 * ChatFlowCustomColors set whose chatCanvas uses the same animated colour. The status and
 * navigation bars are painted from the resulting surface, and the custom colours and the scheme
 * plus shared typography are provided to content.
 */
package id.garleria.android.ui.theme

import android.app.Activity
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import java.util.Calendar

// ============================================================
// Custom Local Extensions
// ============================================================

val LocalChatFlowColors = staticCompositionLocalOf {
    // Default used only where no ChatFlowTheme provider is above the reader, so such callers
    // always get the dark values with a fixed DarkBackground canvas, whatever the system setting.
    ChatFlowCustomColors(
        bubbleOut = DarkBubbleOut,
        bubbleIn = DarkBubbleIn,
        chatCanvas = DarkBackground,
        textSecondary = DarkTextSecondary,
        readReceipt = ChatFlowAccentBlue,
        inputBackground = DarkInputBackground,
        divider = DarkDivider
    )
}

// ============================================================
// Color Schemes
// ============================================================

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFFF5252),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF7F1D1D),
    onPrimaryContainer = Color(0xFFFF8A80),
    secondary = Color(0xFF00E5FF),
    onSecondary = Color.Black,
    background = DarkBackground,
    onBackground = Color(0xFFFFFFFF),
    surface = DarkSurface,
    onSurface = Color.White,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = Color(0xFFB0BEC5)
)

private val LightColorScheme = lightColorScheme(
    primary = ChatFlowPrimary,
    onPrimary = Color.White,
    primaryContainer = LightSurfaceHeader,
    onPrimaryContainer = Color.White,
    secondary = ChatFlowSecondary,
    onSecondary = Color.Black,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = Color(0xFFF0F2F5),
    onSurfaceVariant = LightTextSecondary
)

// ============================================================
// Theme Composable
// ============================================================

@Composable
fun ChatFlowTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // 1. Ambient Chronograph Theming
    // Menggeser warna dasar background secara subtil berdasar jam lokal
    val currentHour = remember {
        // Remembered, so the hour is read once while the theme stays in composition; the tint does
        // not follow the clock as hours pass.
        try {
            Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        } catch (e: Exception) {
            // Falling back to 12 selects the midday band, which keeps the plain base backgrounds.
            12
        }
    }

    // Hour 7 gives the morning tint, 14 the base background, and 22 or 3 the evening tint, since
    // the else branch covers 18 to 23 and 0 to 5.
    val targetChronoBg = when (currentHour) {
        in 6..11 -> if (darkTheme) Color(0xFF182028) else Color(0xFFEAF1F8) // Pagi
        in 12..17 -> if (darkTheme) DarkBackground else LightBackground       // Siang
        else -> if (darkTheme) Color(0xFF0F111A) else Color(0xFFF2F1F7)       // Senja/Malam
    }

    // The first target is the starting value, so no fade plays on entry; the 1500 ms fade runs
    // when the target changes, for example when darkTheme flips.
    val animatedBackground by animateColorAsState(
        targetValue = targetChronoBg,
        animationSpec = tween(1500),
        label = "ambient_chrono_bg"
    )

    // Surface is later lerped 25% (dark) or 20% (light) from the base surface toward the animated
    // background, so it stays distinct but shifts with the tint.
    val baseColorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Smoothly blend standard surface colors dynamically from changing Chronograph background
    val colorScheme = baseColorScheme.copy(
        background = animatedBackground,
        surface = lerp(
            if (darkTheme) DarkSurface else LightSurface,
            animatedBackground,
            if (darkTheme) 0.25f else 0.20f
        )
    )

    // 2. Kustomisasi warna khusus bubble chat adaptif terhadap Chronochromatics
    val customColors = if (darkTheme) {
        // chatCanvas reuses the animated colour so the chat area matches MaterialTheme's
        // background throughout the fade.
        ChatFlowCustomColors(
            bubbleOut = DarkBubbleOut,
            bubbleIn = DarkBubbleIn,
            chatCanvas = animatedBackground,
            textSecondary = DarkTextSecondary,
            readReceipt = ChatFlowAccentBlue,
            inputBackground = DarkInputBackground,
            divider = DarkDivider
        )
    } else {
        ChatFlowCustomColors(
            bubbleOut = LightBubbleOut,
            bubbleIn = LightBubbleIn,
            chatCanvas = animatedBackground,
            textSecondary = LightTextSecondary,
            readReceipt = ChatFlowAccentBlue,
            inputBackground = LightInputBackground,
            divider = LightDivider
        )
    }

    // 3. Status/Navigation Bar
    val view = LocalView.current
    // Edit mode means a tool preview with no real Activity window to style.
    if (!view.isInEditMode) {
        // Runs after every successful composition, so the bars follow the surface through each
        // recomposition of the fade.
        SideEffect {
            // The cast yields null when the context is not an Activity, and then the bars are left
            // untouched.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                window.statusBarColor = colorScheme.surface.toArgb()
                window.navigationBarColor = colorScheme.surface.toArgb()
                val insetsController = WindowCompat.getInsetsController(window, view)
                // A light appearance asks for dark bar icons, which suits the light surface.
                insetsController.isAppearanceLightStatusBars = !darkTheme
                insetsController.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // Custom colours are provided around MaterialTheme so content can read both
    // LocalChatFlowColors and MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalChatFlowColors provides customColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = getTypography(),
            content = content
        )
    }
}

/** Alias pendukung */
@Composable
fun GarleriaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) = ChatFlowTheme(darkTheme, content)
