/*
 * Holds fixed Compose content blocks: button row contents pairing an icon with a label, a
 * dialog-style title, text field labels, a small "KARTU" badge and an empty slot. Each block is
 * stored once as a value of a singleton object, so every read returns the same lambda instance
 * instead of building a new one. Blocks typed with a RowScope receiver only fit Row-scoped slots,
 * while the rest are plain composable lambdas.
 */
@file:Suppress("UnusedReceiverParameter", "unused", "TopLevelPropertyNaming")

package id.garleria.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object `ComposableSingletons$GarleriaPayScreenKt` {
    /**
     * The RowScope receiver means this can only be passed where a row slot is expected, such as
     * button content. The icon, a 4.dp spacer and the label then line up horizontally.
     */
    internal val `lambda$1880081558`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AddCard, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Tambah Kartu", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1722782757` = @Composable {
        Text("Tambah Kartu ATM / Rekening", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$213681898` = @Composable {
        Text("Nama Bank / E-Wallet (cth: BRI, BNI)")
    }

    internal val `lambda$-1104267437` = @Composable {
        Text("Nomor Rekening")
    }

    /**
     * The white tint and text colour are set explicitly rather than taken from the surrounding
     * content colour. maxLines = 1 keeps the label on a single line.
     */
    internal val `lambda$-852455217`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.White)
        Spacer(Modifier.width(3.dp))
        Text("Salin", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }

    /**
     * Ellipsis with maxLines = 1 cuts the label short with an ellipsis when the row is too narrow,
     * instead of wrapping it.
     */
    internal val `lambda$1117113293`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Pindai QRIS", fontSize = 12.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    internal val `lambda$1242828879`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Kirim ke Chat", fontSize = 12.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    /**
     * The padding sits inside the Text itself, so any background applied around it frames the word
     * with a 5.dp by 2.dp margin.
     */
    internal val `lambda$386687164` = @Composable {
        Text(
            "KARTU",
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = Color.Black,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }

    // Intentionally empty content slot
    internal val `lambda$-1657658971` = @Composable {
    }

    /**
     * This uses the same AddCard icon as the block at the top, but with a 6.dp gap and no
     * maxLines, so a long label can wrap.
     */
    internal val `lambda$1501200794`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AddCard, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Unggah Gambar QRIS Pribadi", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1706739567`: @Composable RowScope.() -> Unit = {
        Text("Tambah Kartu")
    }

    /**
     * The bare Text inherits its style from the enclosing component.
     */
    internal val `lambda$-1847938496`: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }
}
