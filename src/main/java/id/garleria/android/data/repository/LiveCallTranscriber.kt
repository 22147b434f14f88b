/*
 * Holds a call transcript in a StateFlow, seeded with two sample lines. appendTranscript adds each
 * new line at the end, stamped with the device's current hour and minute.
 */
package id.garleria.android.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LiveCallTranscriber {

    data class TranscriptLine(
        val speakerName: String,
        val text: String,
        val timestamp: String
    )

    private val _transcriptLines = MutableStateFlow(
        listOf(
            TranscriptLine("Rina Analyst", "Kita perlu memastikan migrasi Quantum Vault selesai hari ini.", "16:01"),
            TranscriptLine("Tono Tester", "Setuju, modul Delta Sync juga sudah diuji tanpa error.", "16:02")
        )
    )
    val transcriptLines: StateFlow<List<TranscriptLine>> = _transcriptLines.asStateFlow()

    /**
     * Appends a transcript line stamped with the current time.
     */
    fun appendTranscript(speakerName: String, text: String) {
        /**
         * HH:mm is the 24-hour clock, so 4:05 pm shows as 16:05.
         */
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(Date())
        val line = TranscriptLine(speakerName, text, timeStr)
        /**
         * Assigning a new list, rather than changing the old one, is what makes the StateFlow emit
         * to its collectors.
         */
        _transcriptLines.value = _transcriptLines.value + line
    }
}
