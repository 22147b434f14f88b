/*
 * Shows a call record's type as a primary-tinted Compose icon, wrapped as a composable function
 * object that can be passed wherever a composable lambda is expected.
 */
package id.garleria.android.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.model.CallType
import id.garleria.android.ui.theme.GarleriaIcons
import id.garleria.android.ui.theme.GarleriaPrimary

internal class CallRecordIcon(
    private val call: CallRecord,
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        Icon(
            imageVector = if (call.type == CallType.VIDEO) {
                GarleriaIcons.VideoCall
            } else {
                GarleriaIcons.VoiceCall
            },
            contentDescription = "Telepon Balik",
            tint = GarleriaPrimary,
        )
    }
}
