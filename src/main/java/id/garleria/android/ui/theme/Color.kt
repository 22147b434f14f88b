package id.garleria.android.ui.theme

import androidx.compose.ui.graphics.Color

// Base colors
val GarleriaPrimary = Color(0xFF8B1E1E)
val GarleriaPrimaryVariant = Color(0xFF6B1414)
val GarleriaSecondary = Color(0xFFD9604B)
val GarleriaRed = Color(0xFFD32F2F)
val GarleriaGold = Color(0xFFFFB703)
val GarleriaBlue = Color(0xFF0288D1)

// Aliases
val ChatFlowPrimary = GarleriaPrimary
/**
 * These aliases refer to the base values, so editing a base value changes its alias too.
 */
val ChatFlowPrimaryVariant = GarleriaPrimaryVariant
val ChatFlowSecondary = GarleriaSecondary
/**
 * Its own literal, equal to GarleriaBlue but not linked, so changing GarleriaBlue leaves it unchanged.
 */
val ChatFlowAccentBlue = Color(0xFF0288D1)

// Dark theme
val DarkBackground = Color(0xFF121010)
val DarkSurface = Color(0xFF1C1818)
val DarkSurfaceVariant = Color(0xFF2B2424)
val DarkBubbleOut = Color(0xFF4A1818)
val DarkBubbleIn = Color(0xFF2B2424)
val DarkTextPrimary = Color(0xFFF5EFEF)
val DarkTextSecondary = Color(0xFFA69999)
val DarkDivider = Color(0xFF332A2A)
val DarkInputBackground = Color(0xFF2B2424)

// Light theme
val LightBackground = Color(0xFFF9F6F6)
val LightSurface = Color(0xFFFFFFFF)
/**
 * Same value as GarleriaPrimary, but a separate literal that won't follow edits to it.
 */
val LightSurfaceHeader = Color(0xFF8B1E1E)
val LightBubbleOut = Color(0xFFFADCD3)
val LightBubbleIn = Color(0xFFFFFFFF)
val LightTextPrimary = Color(0xFF1F1A1A)
val LightTextSecondary = Color(0xFF756767)
val LightDivider = Color(0xFFEFE8E8)
val LightInputBackground = Color(0xFFFFFFFF)
