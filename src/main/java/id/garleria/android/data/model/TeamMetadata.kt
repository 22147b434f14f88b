/*
 * Describes a time-limited work team whose derived properties compare the current clock with
 * createdAt and expiresAt. Every getter reads System.currentTimeMillis() again, so no result is
 * cached and two reads can differ. Dates are formatted in the Indonesian locale.
 */
package id.garleria.android.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * TeamMetadata
 * Data class for storing Informasi Tim Kerja.
 */
data class TeamMetadata(
    val leaderId: String,           // ID akun pemimpin
    val leaderName: String,         // Nama pemimpin
    val durationDays: Int = 7,      // Total masa aktif tim (7 hari / 1 Minggu)
    val createdAt: Long = System.currentTimeMillis(),   // Waktu tim dibentuk
    val expiresAt: Long = System.currentTimeMillis() + (7L * 24 * 60 * 60 * 1000L), // Waktu kedaluwarsa tim (7x24 jam)
    val isExpired: Boolean = false,
    val projectGoal: String = "Selesaikan sprint & target kerja tim", // Tujuan/Target anggota
    val members: List<TeamMember> = emptyList(),
    val extensionCount: Int = 0     // Jumlah perpanjangan
) {
    val remainingDays: Int
        get() {
            val diff = expiresAt - System.currentTimeMillis()
            // Partial days round up: 1.5 days left gives 1 + 1 = 2, exactly 2 days gives 3, and no
            // time left gives 0.
            return if (diff > 0) (diff / (24 * 60 * 60 * 1000L)).toInt() + 1 else 0
        }

    val isDueOrExpired: Boolean
        get() = System.currentTimeMillis() >= expiresAt

    val isExpiringSoon: Boolean
        get() = !isDueOrExpired && remainingDays <= 2

    val formattedRemaining: String
        get() = when {
            isDueOrExpired -> "Kedaluwarsa (Perlu Perpanjangan)"
            // Reached only while time remains, so remainingDays is at least 1 here.
            remainingDays == 1 -> "Sisa 1 hari lagi (Segera Berakhir)"
            else -> "Sisa ${remainingDays} hari aktif"
        }

    val formattedExpiryDate: String
        get() {
            val sdf = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("id", "ID"))
            return sdf.format(Date(expiresAt))
        }

    val formattedCreatedDate: String
        get() {
            val sdf = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
            return sdf.format(Date(createdAt))
        }

    val totalLifecycleDays: Int
        get() {
            // A span shorter than one day counts as one day, and a 36-hour span truncates to 1.
            val totalMillis = (expiresAt - createdAt).coerceAtLeast(24 * 3600 * 1000L)
            return (totalMillis / (24 * 3600 * 1000L)).toInt().coerceAtLeast(1)
        }

    val progressElapsed: Float
        get() {
            val total = (expiresAt - createdAt).toFloat()
            // Avoids dividing by zero when expiresAt is not after createdAt, and reports full
            // progress instead.
            if (total <= 0) return 1f
            val elapsed = (System.currentTimeMillis() - createdAt).toFloat()
            // Clamped to 0..1, so 3.5 days into a 7-day span gives 0.5.
            return (elapsed / total).coerceIn(0f, 1f)
        }
}
