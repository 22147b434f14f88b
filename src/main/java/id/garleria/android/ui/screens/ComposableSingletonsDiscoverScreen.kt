/*
 * Holds ready-made composable content blocks for a discover screen: a top-bar title, two action
 * icons, a tiny status label, button text, an icon with a title and body text about a community
 * radar, and three lazy-list items. Each block is a stored lambda in one object, so callers reuse
 * the same instance instead of building a new one on every recomposition. Only one block uses
 * another: the hub-card item passes the gradient banner lambda as its Card content. No block reads
 * state, and only colors taken from MaterialTheme change with the theme.
 */
package id.garleria.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.ui.components.GarleriaLogoBadge
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaSecondary

/**
 * Each property is initialized once, on first access to the object. The receiver type of each
 * lambda, such as RowScope, ColumnScope or LazyItemScope, decides which content slot it can be
 * passed to.
 */
internal object `ComposableSingletons$DiscoverScreenKt` {

    // Top bar title: logo badge with screen name and subtitle
    internal val `lambda$1529249484`: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Row centers the 32.dp badge against the middle of the two-line text column next to
            // it, not against the title alone.
            GarleriaLogoBadge(Modifier, 32.dp, false)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    "Discover",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                // The subtitle uses a dimmer theme color and 11sp, below the 19sp title, so the
                // screen name stays dominant.
                Text(
                    "Jelajah, GARLERIA Pay & Komunitas",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
        }
    }

    /**
     * The tint is the fixed brand primary rather than a theme color, so this icon keeps its color
     * in light and dark themes, unlike the settings icon below.
     */
    internal val `lambda$1795305338`: @Composable () -> Unit = {
        Icon(Icons.Default.QrCodeScanner, "Pindai QR", tint = GarleriaPrimary)
    }

    internal val `lambda$1806819427`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Settings,
            "Pengaturan",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The small 3dp by 1dp padding keeps the 7.5sp label compact, and its fixed color does not
     * follow the theme.
     */
    internal val `lambda$611950070`: @Composable () -> Unit = {
        Text(
            "Segera",
            Modifier.padding(horizontal = 3.dp, vertical = 1.dp),
            color = Color(0xFFB45309),
            fontSize = 7.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Because of the RowScope receiver, this can only fill a slot that provides a RowScope, such
     * as Material button content.
     */
    internal val `lambda$99765877`: @Composable RowScope.() -> Unit = {
        Text("Mengerti", color = GarleriaPrimary, fontWeight = FontWeight.Bold)
    }

    /**
     * A null content description leaves this icon without an accessibility label, so it is treated
     * as decorative.
     */
    internal val `lambda$1464986491`: @Composable () -> Unit = {
        Icon(Icons.Default.NearMe, null, Modifier.size(36.dp), tint = GarleriaSecondary)
    }

    internal val `lambda$571051580`: @Composable () -> Unit = {
        Text("Radar Komunitas Nusantara", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-322883331`: @Composable () -> Unit = {
        Text(
            "Mencari pengguna Garleria & UMKM terdekat di sekitar lokasi Anda. Fitur privasi aktif: lokasi Anda tetap dianonimkan.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }

    // Gradient banner content of the hub card
    internal val `lambda$292337536`: @Composable ColumnScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF075E54), GarleriaPrimary, Color(0xFF00E5FF))
                    )
                )
                .padding(20.dp)
        ) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description and is tinted white, because the banner
                    // background is a fixed gradient that does not change with the theme.
                    Icon(Icons.Default.TravelExplore, null, Modifier.size(24.dp), tint = Color.White)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Nusantara Hub & Jelajah",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The 16sp line height on 12sp text adds 4sp between wrapped lines, and alpha 0.9
                // makes the body slightly softer than the white heading.
                Text(
                    "Temukan teman, ikuti saluran UMKM lokal, nikmati mini programs, dan pantau cerita terbaru.",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }
        }
    }

    /**
     * The container is transparent so that the banner's gradient Box is what shows. Clipping to
     * the 20dp rounded shape cuts the gradient's corners to match the card.
     */
    internal val `lambda$-1466110030`: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)),
            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
            content = `lambda$292337536`
        )
    }

    internal val `lambda$518034971`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Fitur Penemuan Cepat",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The 6dp spacer separates this heading from the item above it, while the first heading has no
     * spacer.
     */
    internal val `lambda$1701652536`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(6.dp))
        Text(
            "Saluran & Akun Resmi Pilihan",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
