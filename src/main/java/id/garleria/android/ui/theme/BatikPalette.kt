package id.garleria.android.ui.theme

enum class BatikPalette(
    val title: String,
    val lightBg: Long,
    val darkBg: Long,
    val lightStroke: Long,
    val darkStroke: Long,
    val accentColor: Long,
    val description: String
) {
    SOGAN_KLASIK(
        title = "Sogan Mori Klasik",
        lightBg = 0xFFFBF8F2,  // Krem alami Mori
        darkBg = 0xFF14110E,   // Gelap hangat sogan
        lightStroke = 0xFF8D6E63, // Cokelat sogan
        darkStroke = 0xFFD7CCC8,  // Cokelat sogan lembut
        accentColor = 0xFF8D6E63,
        description = "Kain Mori alami berpadu warna cokelat sogan hangat"
    ),
    MELATI_SEGAR(
        title = "Ronce Melati Zamrud",
        lightBg = 0xFFF4FAF5,  // Putih kehijauan kesegaran ronce
        darkBg = 0xFF0D1712,   // Hijau gelap hutan malam
        lightStroke = 0xFF1B6338, // Hijau daun melati
        darkStroke = 0xFF86EFAC,  // Hijau melati muda lembut
        accentColor = 0xFF00880C,
        description = "Kesegaran daun dan kelopak melati berona hijau keraton"
    ),
    INDIGO_PESISIR(
        title = "Indigo Pesisir",
        lightBg = 0xFFF3F7FC,  // Kabut biru muda
        darkBg = 0xFF0D1624,   // Biru malam pesisir
        lightStroke = 0xFF1E40AF, // Biru nila
        darkStroke = 0xFF93C5FD,  // Biru nila muda
        accentColor = 0xFF2563EB,
        description = "Kedamaian celupan biru nila tradisi pesisir nusantara"
    ),
    OBSIDIAN_ANGGUN(
        title = "Obsidian Anggun",
        lightBg = 0xFFF8FAFC,  // Putih keabuan lembut
        darkBg = 0xFF0F172A,   // Biru arang gelap
        lightStroke = 0xFF475569, // Abu gelap
        darkStroke = 0xFFCBD5E1, // Abu terang
        accentColor = 0xFF64748B, // Aksen abu kebiruan
        description = "Karakter minimalis modern monokrom yang teduh"
    );
}
