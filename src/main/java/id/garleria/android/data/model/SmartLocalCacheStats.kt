package id.garleria.android.data.model

/**
 * The default sync time is computed for each instance, three minutes before construction.
 */
data class SmartLocalCacheStats(
    val isLocalCacheActive: Boolean = true,     // Active local caching
    val cachedMessagesCount: Int = 1240,        // Count of messages in db
    val cachedMomentsCount: Int = 48,           // Count of instant moment / statuses
    val localDbStorageKb: Long = 1850,          // Storage size in KB
    val offlineQueryHits: Int = 386,            // Queries served from cache
    val lastSyncWithBeamMnesiaAt: Long = System.currentTimeMillis() - 180000, // 3 mins ago
    val bandwidthSavedMb: Double = 14.8         // Saved bandwidth in MB
) {
    // Alias of lastSyncWithBeamMnesiaAt and storage size in bytes
    val lastSyncTimestamp: Long get() = lastSyncWithBeamMnesiaAt
    /**
     * Kilobytes times 1024, so the default 1850 KB gives 1,894,400 bytes.
     */
    val cacheSizeBytes: Long get() = localDbStorageKb * 1024L
}
