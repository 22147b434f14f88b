/*
 * Gives composable code the ChatFlowCustomColors currently provided through LocalChatFlowColors.
 */
package id.garleria.android.ui.theme

import androidx.compose.runtime.Composable

object ChatFlowTheme {
    val colors: ChatFlowCustomColors
        @Composable get() = LocalChatFlowColors.current
}
