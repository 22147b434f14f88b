package id.garleria.android.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * SmartStreamCompressor
 * 
 * Sistem orkestrasi streaming media responsif berbasis jenis jaringan aktif.
 * Mendeteksi jenis koneksi (WiFi/seluler) dan apakah koneksi seluler berkuota,
 * lalu menentukan tingkat kompresi media (Lossless vs Hemat Data).
 */
object SmartStreamCompressor {

    enum class ConnectionQuality {
        EXCELLENT_LOSSLESS, // WiFi atau seluler tanpa kuota (unmetered)
        GOOD_STANDARD,      // Seluler berkuota (metered)
        SLOW_MICRO_PREVIEW  // Jaringan lain atau tidak terdeteksi
    }

    /**
     * Mendeteksi kualitas jaringan aktif pada perangkat ini.
     */
    fun detectConnectionQuality(context: Context): ConnectionQuality {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service, network or capability set all fall to the lowest tier.
        val activeNetwork = connectivityManager?.activeNetwork ?: return ConnectionQuality.SLOW_MICRO_PREVIEW
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return ConnectionQuality.SLOW_MICRO_PREVIEW

        // WiFi is checked first, so a network with both WiFi and cellular transport counts as WiFi
        // whatever its metering.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                ConnectionQuality.EXCELLENT_LOSSLESS
            }
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                val isUnmetered = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                if (isUnmetered) {
                    ConnectionQuality.EXCELLENT_LOSSLESS
                } else {
                    ConnectionQuality.GOOD_STANDARD
                }
            }
            else -> {
                ConnectionQuality.SLOW_MICRO_PREVIEW
            }
        }
    }

    /**
     * Menghitung persentase kompresi deterministik berdasarkan kualitas jaringan aktif.
     */
    fun getCompressionRatio(quality: ConnectionQuality): Float {
        // The value is the fraction kept. For example, 10 MB at 0.7 becomes 7 MB, and at 0.35 it
        // becomes 3.5 MB.
        return when (quality) {
            ConnectionQuality.EXCELLENT_LOSSLESS -> 1.0f // Kompresi 0%
            ConnectionQuality.GOOD_STANDARD -> 0.7f     // Kompresi 30%
            ConnectionQuality.SLOW_MICRO_PREVIEW -> 0.35f // Kompresi 65%
        }
    }
}
