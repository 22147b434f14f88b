package id.garleria.android.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ============================================================
// Typography - Thinned & Balanced
// ============================================================

// Definisikan Typography kustom yang lebih padat, register aman, dan membaca huda ringan
private val Typography = Typography(
    // Header Topbar / Title ringkas
    titleLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        lineHeight = 22.sp,
        letterSpacing = 0.15.sp
    ),
    
    // Teks Isi body chat yang ringkas (15.sp)
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.1.sp
    ),
    
    // Teks Sekunder detil tulisan di bubble chat/panel
    bodyMedium = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 17.sp,
        letterSpacing = 0.1.sp
    ),
    
    // Timestamp chat sangat kecil elegan (10.5.sp)
    labelSmall = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Medium,
        fontSize = 10.5.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.1.sp
    )
)

/**
 * Every call returns the same shared instance. Only titleLarge, bodyLarge, bodyMedium and
 * labelSmall are set, and every other style keeps the Material 3 default. Line heights sit 3.5 to
 * 5 sp above font size, e.g. 15 sp body text on 20 sp lines.
 */
fun getTypography() = Typography
