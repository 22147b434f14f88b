/*
 * Reads LocalChatFlowColors exactly as ChatFlowTheme does, so both objects return the same colors.
 */
package id.garleria.android.ui.theme

import androidx.compose.runtime.Composable

object GarleriaTheme {
    val colors: ChatFlowCustomColors
        @Composable get() = LocalChatFlowColors.current
}
