package id.garleria.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.garleria.android.ui.theme.GarleriaPrimary
import id.garleria.android.ui.theme.GarleriaSecondary

/** The app's mark: a "G" on a rounded square in the brand gradient; [elevated] adds a shadow. */
@Composable
fun GarleriaLogoBadge(modifier: Modifier = Modifier, size: Dp = 40.dp, elevated: Boolean = false) {
    val shape = RoundedCornerShape(size * 0.3f)
    Box(
        modifier = modifier
            .size(size)
            .shadow(if (elevated) 6.dp else 0.dp, shape)
            .background(Brush.linearGradient(listOf(GarleriaPrimary, GarleriaSecondary)), shape),
        contentAlignment = Alignment.Center
    ) {
        Text("G", color = Color.White, fontSize = (size.value * 0.5f).sp, fontWeight = FontWeight.ExtraBold)
    }
}
