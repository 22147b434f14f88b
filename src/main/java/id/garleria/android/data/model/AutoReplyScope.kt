/*
 * Selects which kinds of chat an auto-reply rule applies to, each with an Indonesian display
 * label.
 */
package id.garleria.android.data.model

enum class AutoReplyScope(val label: String) {
    ALL_CHATS("Semua Obrolan"),
    DIRECT_ONLY("Hanya Chat Pribadi (1-on-1)"),
    GROUPS_ONLY("Hanya Grup & Tim Kerja"),
    OFFICIAL_ONLY("Hanya Akun Resmi / Bisnis")
}
