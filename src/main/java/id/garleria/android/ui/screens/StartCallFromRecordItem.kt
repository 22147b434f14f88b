/*
 * A click action that starts a new call back to a record's contact.
 */
package id.garleria.android.ui.screens

import id.garleria.android.data.model.CallRecord
import id.garleria.android.data.repository.ChatRepository

internal class StartCallFromRecordItem(
    private val call: CallRecord,
) : () -> Unit {
    override fun invoke() {
        // Uses the record's call type, so voice records redial as voice and video records as
        // video.
        ChatRepository.initiateWebRTCCall(call.contactId, call.contactName, call.contactAvatar, call.type)
    }
}
