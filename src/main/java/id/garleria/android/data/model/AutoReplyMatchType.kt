/*
 * Names the four ways a keyword can be matched against incoming text, each with a display label.
 */
package id.garleria.android.data.model

enum class AutoReplyMatchType(val label: String) {
    CONTAINS("Mengandung Kata (Contains)"),
    EXACT("Tepat Persis (Exact Match)"),
    STARTS_WITH("Diawali Kata (Starts With)"), 
    REGEX("Pola Regex (Pattern)")
}
