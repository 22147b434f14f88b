/*
 * Names the kinds an auto-reply rule can be filed under, each pairing an Indonesian display label
 * with an emoji icon written as Unicode escapes.
 */
package id.garleria.android.data.model

/**
 * Kategori balasan otomatis.
 */
enum class AutoReplyCategory(val label: String, val iconEmoji: String) {
    GREETING("Salam & Sapaan", "\uD83D\uDC4B"),
    FAQ("Pertanyaan Umum (FAQ)", "\u2753"),
    BUSINESS_HOURS("Jam Operasional", "\u23F0"),
    PAYMENT("Pembayaran & Rekening", "\uD83D\uDCB3"),
    LOCATION("Alamat & Lokasi", "\uD83D\uDCCD"),
    SUPPORT("Bantuan & CS", "\uD83D\uDCDE"),
    ORDER("Format Pemesanan", "\uD83D\uDECD\uFE0F"),
    /**
     * CUSTOM is the catch-all for replies that fit no other category.
     */
    CUSTOM("Kustom Lainnya", "\u2699\uFE0F")
}
