package id.garleria.android.data.network

import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Archipelago Data-Saver Compressor
 * Melakukan pemampatan payload teks dan pesan peer-to-peer
 * guna menghemat data pada koneksi seluler yang lambat.
 */
object ArchipelagoDataSaverManager {

    enum class NetworkQuality {
        HIGH_SPEED_5G_WIFI,
        STANDARD_4G,
        SLOW_3G_2G_EDGE,
        OFFLINE
    }

    private val _networkQuality = MutableStateFlow(NetworkQuality.HIGH_SPEED_5G_WIFI)
    val networkQuality: StateFlow<NetworkQuality> = _networkQuality.asStateFlow()

    // Toggle hemat data manual
    private val _isManualDataSaverEnabled = MutableStateFlow(false)
    val isManualDataSaverEnabled: StateFlow<Boolean> = _isManualDataSaverEnabled.asStateFlow()

    // Kamus pemampatan kata-kata bahasa Indonesia yang paling umum digunakan
    private val indonesianDictionary: Map<String, Byte> = mapOf(
        "assalamu'alaikum" to 0x01.toByte(),
        "wa'alaikumussalam" to 0x02.toByte(),
        "terima kasih" to 0x03.toByte(),
        "makasih" to 0x04.toByte(),
        "siap" to 0x05.toByte(),
        "otw" to 0x06.toByte(),
        "ok" to 0x07.toByte(),
        "oke" to 0x08.toByte(),
        "baik" to 0x09.toByte(),
        "selamat pagi" to 0x0A.toByte(),
        "selamat siang" to 0x0B.toByte(),
        "selamat malam" to 0x0C.toByte(),
        "apa kabar" to 0x0D.toByte(),
        "sehat" to 0x0E.toByte(),
        "sampai jumpa" to 0x0F.toByte(),
    )

    // Reverse dictionary for decompressing
    private val reverseIndonesianDictionary: Map<Byte, String> = indonesianDictionary.entries.associate { (k, v) -> v to k }

    /**
     * Update keadaan jaringan secara otomatis berdasarkan status NetworkCapabilities Android
     */
    fun updateNetworkStateFromCapabilities(capabilities: NetworkCapabilities?) {
        if (capabilities == null) {
            _networkQuality.value = NetworkQuality.OFFLINE
            return
        }

        val hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val bandwidthKbps = capabilities.linkDownstreamBandwidthKbps

        _networkQuality.value = when {
            // Wi-Fi ranks highest whatever its bandwidth; any transport above 30000 kbps also
            // counts as high speed.
            hasWifi || bandwidthKbps > 30000 -> NetworkQuality.HIGH_SPEED_5G_WIFI
            hasCellular && bandwidthKbps > 5000 -> NetworkQuality.STANDARD_4G
            hasCellular -> NetworkQuality.SLOW_3G_2G_EDGE
            else -> NetworkQuality.OFFLINE
        }
    }

    /**
     * Ganti status hemat data secara manual
     */
    fun setManualDataSaver(enabled: Boolean) {
        _isManualDataSaverEnabled.value = enabled
    }

    /**
     * Apakah data-saverkompresi perlu diaktifkan saat ini
     */
    fun isCompressionActive(): Boolean {
        // OFFLINE does not turn compression on; only the manual toggle or a slow cellular link
        // does.
        return _isManualDataSaverEnabled.value || _networkQuality.value == NetworkQuality.SLOW_3G_2G_EDGE
    }

    /**
     * Mampatkan pesan teks ke array bytes peer-to-peer yang sangat efisien.
     * Format: [Magic 2bytes (RC)] + [Timestamp 8bytes] + [Sender length 1byte] + [Sender ID] + [Flag 1byte] + [Body content]
     */
    fun compressTextMessage(senderId: String, content: String, timestamp: Long): ByteArray {
        val stream = ByteArrayOutputStream()
        stream.write('R'.code)
        stream.write('C'.code)

        // 1. Timestamp (8 bytes)
        val timeBuffer = ByteBuffer.allocate(8).putLong(timestamp).array()
        stream.write(timeBuffer)

        // 2. Sender ID
        val senderBytes = senderId.toByteArray(StandardCharsets.UTF_8)
        // The sender length takes a single byte and is read back as unsigned 0–255.
        stream.write(senderBytes.size)
        stream.write(senderBytes)

        // 3. Content compression
        val normalizedContent = content.trim().lowercase()
        // Lookup uses the trimmed lowercase text, so " OK " becomes token 0x07 and decodes as
        // "ok", without its original case or spaces.
        val dictCode = indonesianDictionary[normalizedContent]
        if (dictCode != null) {
            stream.write(0x01) // Flag: Dictionary token
            stream.write(dictCode.toInt())
        } else {
            stream.write(0x00) // Flag: Raw UTF-8 text
            val contentBytes = content.toByteArray(StandardCharsets.UTF_8)
            // The length takes four bytes, so text longer than 255 bytes survives. The raw branch
            // stores the original content, not the trimmed lowercase form.
            stream.write(ByteBuffer.allocate(4).putInt(contentBytes.size).array())
            stream.write(contentBytes)
        }
        return stream.toByteArray()
    }

    /**
     * Mendecompress pesan peer-to-peer bytes kembali ke String utuh
     */
    fun decompressTextMessage(packed: ByteArray): Triple<String, String, Long>? {
        // Eleven bytes is the smallest header: 2 magic, 8 timestamp and 1 sender-length byte.
        if (packed.size < 11 || packed[0] != 'R'.code.toByte() || packed[1] != 'C'.code.toByte()) return null

        var cursor = 2
        // 1. Timestamp (8 bytes)
        val timeBuffer = ByteBuffer.wrap(packed, cursor, 8)
        // ByteBuffer is big-endian by default, matching putLong in compressTextMessage.
        val timestamp = timeBuffer.long
        cursor += 8

        // 2. Sender ID
        val senderLen = packed[cursor++].toInt() and 0xFF
        if (senderLen > packed.size - cursor) return null
        val senderId = String(packed, cursor, senderLen, StandardCharsets.UTF_8)
        cursor += senderLen

        // 3. Content compression flag
        if (cursor >= packed.size) return null
        // Any flag other than 0x01 is decoded as raw UTF-8 text.
        val flag = packed[cursor++].toInt()
        val resolvedContent = if (flag == 0x01) {
            if (cursor >= packed.size) return null
            val code = packed[cursor]
            // An unknown token code decodes to "Pesan" instead of failing.
            reverseIndonesianDictionary[code] ?: "Pesan"
        } else {
            if (cursor + 4 > packed.size) return null
            val rawLen = ByteBuffer.wrap(packed, cursor, 4).int
            cursor += 4
            if (rawLen > packed.size - cursor) return null
            String(packed, cursor, rawLen, StandardCharsets.UTF_8)
        }
        return Triple(senderId, resolvedContent, timestamp)
    }

    /**
     * Hitung besaran penghematan byte dalam persen
     */
    fun calculateSavingPercentage(originalLength: Int, compressedLength: Int): Int {
        // A zero or negative original length yields 0 instead of dividing by zero.
        if (originalLength <= 0) return 0
        val saved = (originalLength - compressedLength).coerceAtLeast(0)
        val pct = (saved.toDouble() / originalLength.toDouble()) * 100.0
        // Capped at 99, so the result never reads 100%. For example, 100 bytes compressed to 12
        // gives 88.
        return pct.toInt().coerceIn(0, 99)
    }
}
