/*
 * Runs a loop once per second until the calling scope is cancelled, removing ephemeral messages
 * whose expiry time has passed from each conversation in the shared message map. The unchanged map
 * is handed back when nothing expired.
 */
package id.garleria.android.data.repository

import id.garleria.android.data.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.purgeExpiredMessages() {
    while (isActive) {
        delay(1000)
        val now = System.currentTimeMillis()
        ChatRepository._messagesByConversation.update { currentMap ->
            val newMap = currentMap.toMutableMap()
            var changed = false
            currentMap.forEach { (convId, msgs) ->
                val activeMsgs = msgs.filter {
                    if (it.isEphemeral && it.expiresAt != null) {
                        // A message whose expiresAt equals now is dropped. Non-ephemeral messages
                        // and those without an expiry are always kept.
                        now < it.expiresAt
                    } else true
                }
                if (activeMsgs.size != msgs.size) {
                    newMap[convId] = activeMsgs
                    changed = true
                }
            }
            if (changed) newMap else currentMap
        }
    }
}
