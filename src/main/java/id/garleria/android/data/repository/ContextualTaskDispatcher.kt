/*
 * Holds one app-wide suggested task intent in a StateFlow that observers read, starting with a
 * preset calendar suggestion. analyzeMessageForIntent overwrites it when the lowercased message
 * contains calendar or to-do keywords, and dismissIntent clears it to null; the latest call wins.
 */
package id.garleria.android.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ContextualTaskDispatcher {

    enum class ActionType { CALENDAR_EVENT, TODO_TASK }

    data class DetectedTaskIntent(
        val intentId: String,
        val originalMessage: String,
        val actionType: ActionType,
        val suggestedTitle: String,
        val suggestedTime: String
    )

    private val _activeIntent = MutableStateFlow<DetectedTaskIntent?>(
        DetectedTaskIntent("intent_01", "Besok jam 3 sore kita meeting ya", ActionType.CALENDAR_EVENT, "Meeting Proyek Garleria", "Besok, 15:00 WIB")
    )
    val activeIntent: StateFlow<DetectedTaskIntent?> = _activeIntent.asStateFlow()

    fun analyzeMessageForIntent(messageText: String) {
        val text = messageText.lowercase()
        /**
         * Calendar keywords are checked first, so a message containing both "besok" and "tolong"
         * becomes CALENDAR_EVENT. Plain substring matching also hits "jam" inside longer words. A
         * message with no keyword leaves the current intent unchanged.
         */
        if (text.contains("meeting") || text.contains("jam") || text.contains("besok") || text.contains("rapat")) {
            // The title keeps the first 25 characters in their original case. Two calls in the
            // same millisecond produce the same intentId.
            _activeIntent.value = DetectedTaskIntent(
                intentId = "intent_${System.currentTimeMillis()}",
                originalMessage = messageText,
                actionType = ActionType.CALENDAR_EVENT,
                suggestedTitle = "Agenda: ${messageText.take(25)}",
                suggestedTime = "Terdeteksi dari chat"
            )
        } else if (text.contains("tolong") || text.contains("buatkan") || text.contains("kirimkan")) {
            _activeIntent.value = DetectedTaskIntent(
                intentId = "intent_${System.currentTimeMillis()}",
                originalMessage = messageText,
                actionType = ActionType.TODO_TASK,
                suggestedTitle = "Tugas: ${messageText.take(25)}",
                suggestedTime = "Segera"
            )
        }
    }

    fun dismissIntent() {
        _activeIntent.value = null
    }
}
