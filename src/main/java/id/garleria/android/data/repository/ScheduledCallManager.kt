package id.garleria.android.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ScheduledCallManager
 * 
 * Sistem antrean jadwal telepon profesional. Mengatur permintaan jadwal telepon 
 * baru, perubahan status (setuju, tolak, ubah jadwal), dan 
 * pengelolaan catatan strategis pra-telepon (Quick Pre-Call Notes).
 */
object ScheduledCallManager {

    /**
     * Any status can be set from any other; no transition order is enforced.
     */
    enum class CallStatus {
        PENDING,      // Menunggu persetujuan owner
        APPROVED,     // Disetujui sepenuhnya
        RESCHEDULED,  // Diajukan perubahan jadwal
        REJECTED      // Ditolak owner
    }

    data class ScheduledCall(
        val callId: String,
        val callerName: String,
        val topic: String,
        val scheduledTime: String, // Format waktu bebas (cth: "Hari Ini, 14:00")
        val durationMinutes: Int,
        val status: CallStatus,
        val quickNotes: String = ""
    )

    /**
     * The queue starts with one PENDING entry.
     */
    private val _scheduledCalls = MutableStateFlow<List<ScheduledCall>>(
        listOf(
            ScheduledCall(
                callId = "call_01",
                callerName = "Ahmad Developer",
                topic = "Diskusi Arsitektur Quantum Vault & Delta Sync",
                scheduledTime = "Hari Ini, 16:00 WIB",
                durationMinutes = 15,
                status = CallStatus.PENDING,
                quickNotes = ""
            )
        )
    )
    val scheduledCalls: StateFlow<List<ScheduledCall>> = _scheduledCalls.asStateFlow()

    /**
     * Menjadwalkan telepon baru; ditaruh di awal antrean.
     */
    fun proposeCall(callerName: String, topic: String, scheduledTime: String, durationMinutes: Int) {
        /**
         * A random id, so two proposals in the same millisecond stay apart for status and note updates.
         */
        val newCall = ScheduledCall(
            callId = "call_${java.util.UUID.randomUUID()}",
            callerName = callerName,
            topic = topic,
            scheduledTime = scheduledTime,
            durationMinutes = durationMinutes,
            status = CallStatus.PENDING
        )
        /**
         * Prepending keeps the newest call first. Assigning a new list is what makes the StateFlow
         * emit.
         */
        _scheduledCalls.value = listOf(newCall) + _scheduledCalls.value
    }

    /**
     * Mengubah status panggilan (Setujui, Tolak, atau Negosiasi Ubah Jadwal).
     */
    fun updateCallStatus(callId: String, newStatus: CallStatus) {
        // An unknown id yields an equal list, and StateFlow does not emit when the new value
        // equals the old one.
        _scheduledCalls.value = _scheduledCalls.value.map { call ->
            if (call.callId == callId) call.copy(status = newStatus) else call
        }
    }

    /**
     * Menyimpan catatan singkat strategis sebelum telepon dimulai.
     */
    fun saveQuickNotes(callId: String, notes: String) {
        _scheduledCalls.value = _scheduledCalls.value.map { call ->
            if (call.callId == callId) call.copy(quickNotes = notes) else call
        }
    }
}
