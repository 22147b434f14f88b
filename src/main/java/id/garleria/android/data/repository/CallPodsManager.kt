/*
 * Keeps one in-memory list of call pods for the whole process, seeded with two entries, and
 * exposes it as a read-only StateFlow. createPod and removePod each assign a whole new list, so
 * collectors receive every change as a fresh value.
 */
package id.garleria.android.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CallPodsManager {

    data class CallPod(
        val podId: String,
        val podName: String,
        val participantNames: List<String>
    )

    private val _activePods = MutableStateFlow<List<CallPod>>(
        listOf(
            CallPod("pod_1", "Sub-Ruang Teknis Utama", listOf("Participant A", "Participant B")),
            CallPod("pod_2", "Sub-Ruang Diskusi Keuangan", listOf("Participant C", "Participant D"))
        )
    )
    val activePods: StateFlow<List<CallPod>> = _activePods.asStateFlow()

    fun createPod(podName: String, initialParticipants: List<String>) {
        /**
         * The id is the current time in milliseconds, prefixed with "pod_".
         */
        val newPod = CallPod(
            podId = "pod_${System.currentTimeMillis()}",
            podName = podName,
            participantNames = initialParticipants
        )
        _activePods.value = _activePods.value + newPod
    }

    fun removePod(podId: String) {
        // Drops every pod whose id matches; an unknown id leaves the contents unchanged.
        _activePods.value = _activePods.value.filter { it.podId != podId }
    }
}
