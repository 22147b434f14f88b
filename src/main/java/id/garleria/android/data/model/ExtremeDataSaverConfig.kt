package id.garleria.android.data.model

/**
 * Konfigurasi Extreme Data Saver Mode.
 */
data class ExtremeDataSaverConfig(
    val isExtremeDataSaverEnabled: Boolean = false,
    val disableMediaAutoLoad: Boolean = false, // Gambar/video tidak dimuat otomatis
    val extremeCompressionQualityPercent: Int = 45, // Kualitas kompresi dalam persen
    val textOnlyPriorityMode: Boolean = false, // Mengutamakan teks
    val savedDataKb: Long = 4820L // Jumlah data (Kilobyte) yang dihemat
) {
    /**
     * Mirrors only the master switch; disableMediaAutoLoad and textOnlyPriorityMode never change
     * this value.
     */
    val isEnabled: Boolean
        get() = isExtremeDataSaverEnabled
}
