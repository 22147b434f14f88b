/*
 * Holds storage policy values in an immutable data class whose defaults let a no-argument
 * constructor build a complete instance.
 */
package id.garleria.android.data.model

/**
 * Only usedStorageMb and savedStorageMb are Double, so only those two keep fractional values.
 */
data class StoragePolicySettings(
    val autoCompressMedia: Boolean = true,
    val imageQualityPercent: Int = 75,
    val videoCompressionEnabled: Boolean = true,
    val retentionDays: Int = 5,
    val deleteAfterAllDownloaded: Boolean = true,
    val deduplicationEnabled: Boolean = true,
    val maxUploadSizeMb: Int = 25,
    val userQuotaMb: Int = 500,
    val usedStorageMb: Double = 142.5,
    val hybridStorageEnabled: Boolean = true,
    val hybridCloudProvider: String = "Cloudflare R2",
    val totalDeduplicatedFilesSaved: Int = 18,
    val savedStorageMb: Double = 86.4
)
