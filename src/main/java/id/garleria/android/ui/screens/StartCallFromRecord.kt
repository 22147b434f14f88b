/*
 * A no-argument action that redials the contact stored in a call record.
 */
package id.garleria.android.ui.screens

import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.repository.ChatRepository

internal class StartCallFromRecord(
    private val call: CallRecord,
) : () -> Unit {
    override fun invoke() {
        // Passes the record's own call type, so a video record is redialed as video.
        ChatRepository.initiateWebRTCCall(call.contactId, call.contactName, call.contactAvatar, call.type)
    }
}
