/*
 * Draws one square status cell: the story image cropped to fill it, or the caption on dark gray
 * when there is no image, with the formatted timestamp laid over the bottom on a darkening
 * gradient.
 */
package id.garleria.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.garleria.android.data.model.StatusStory
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The caller supplies format and it is only read here, so one instance can serve every cell.
 */
@Composable
internal fun StatusStoryCardContent(
    story: StatusStory,
    format: SimpleDateFormat
) {
    // The 1f ratio keeps the cell square at any width the grid gives it, and the image and the
    // caption box repeat it to fill the same square.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
        // Only null counts as no image; any other value, even a blank string, goes to AsyncImage.
        if (story.imageUrl != null) {
            AsyncImage(
                model = story.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                contentScale = ContentScale.Crop
            )
        } else {
            // Text-only story: show the caption on a plain background
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(Color.DarkGray),
                contentAlignment = Alignment.Center
            ) {
                // Captions longer than four lines are cut off.
                Text(
                    text = story.textCaption,
                    modifier = Modifier.padding(12.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    maxLines = 4
                )
            }
        }
        // Declared after the image so it draws on top; the gradient runs from clear to 70% black,
        // keeping the white text readable on bright images.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.7f)
                        )
                    )
                )
                .padding(8.dp)
        ) {
            // timestamp is read as epoch milliseconds, as Date(long) expects.
            Text(
                text = format.format(Date(story.timestamp)),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
