/*
 * Publishes linked devices through a StateFlow, seeded with three entries whose sync times are
 * offset from load time. updateDeviceSyncStatus builds a new list with only matching devices
 * changed and assigns it, so collectors see the whole updated list.
 */
package id.garleria.android.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CrossDeviceSyncManager {

    data class LinkedDevice(
        val deviceId: String,
        val deviceName: String,
        val deviceType: String, // "Phone", "Tablet", "Desktop"
        val isOnline: Boolean,
        val lastSyncTimestamp: Long
    )

    private val _linkedDevices = MutableStateFlow<List<LinkedDevice>>(
        listOf(
            LinkedDevice("dev_phone_01", "Google Pixel (Primary)", "Phone", true, System.currentTimeMillis()),
            LinkedDevice("dev_tablet_02", "Galaxy Tab S9", "Tablet", true, System.currentTimeMillis() - 120000),
            LinkedDevice("dev_desktop_03", "Garleria Desktop Workspace", "Desktop", false, System.currentTimeMillis() - 3600000)
        )
    )
    val linkedDevices: StateFlow<List<LinkedDevice>> = _linkedDevices.asStateFlow()

    fun updateDeviceSyncStatus(deviceId: String, online: Boolean) {
        /**
         * Matching devices get the new online flag and a fresh timestamp, even when going offline.
         * An unknown id yields an equal list, which StateFlow does not re-emit.
         */
        val updatedList = _linkedDevices.value.map {
            if (it.deviceId == deviceId) it.copy(isOnline = online, lastSyncTimestamp = System.currentTimeMillis())
            else it
        }
        _linkedDevices.value = updatedList
    }
}
