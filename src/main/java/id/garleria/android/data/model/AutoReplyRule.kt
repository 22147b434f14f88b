package id.garleria.android.data.model

/**
 * Representasi aturan Balasan Otomatis.
 * Mendukung beberapa cara pencocokan, kategori, dan cakupan obrolan.
 */
data class AutoReplyRule(
    val id: String,
    val title: String = "", // Judul balasan
    val triggerKeyword: String = "", // e.g. "harga, price, berapa"
    val keywords: List<String> = emptyList(),
    val replyMessage: String, // e.g. "Hai, terima kasih sudah chat!"
    val matchType: AutoReplyMatchType = AutoReplyMatchType.CONTAINS,
    val category: AutoReplyCategory = AutoReplyCategory.FAQ,
    val scope: AutoReplyScope = AutoReplyScope.ALL_CHATS,
    val isEnabled: Boolean = true,
    val triggerCount: Int = 0, // Berapa kali balasan ini otomatis aktif dikirim
    val lastTriggeredAt: Long? = null, // Time-stamp pemicu balasan otomatis terakhir
    val priority: Int = 0 // Level prioritas
) {
    /**
     * Ambil kata kunci dari keywords (format daftar) bila terisi,
     * selain itu dari triggerKeyword (format string koma).
     */
    fun getAllKeywords(): List<String> {
        // The list wins whenever it has any entry, even if every entry is blank; then
        // triggerKeyword is ignored and the result is empty.
        return if (keywords.isNotEmpty()) {
            keywords.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        } else {
            // Example: " Harga, ,PRICE" yields ["harga", "price"]; an empty triggerKeyword yields
            // an empty list.
            triggerKeyword.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        }
    }

    /**
     * Daftar kata kunci sebagai satu string dipisah koma.
     */
    val displayKeywords: String
        get() {
            // Shows list entries untrimmed and in original case, unlike getAllKeywords.
            return if (keywords.isNotEmpty()) {
                keywords.joinToString(", ")
            } else {
                triggerKeyword
            }
        }
}
