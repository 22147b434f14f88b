/*
 * Immutable description of a listed mini program, with zero as the banner default.
 */
package id.garleria.android.data.model

data class MiniProgram(
    val id: String, val name: String, val category: String,
    val iconEmoji: String, val description: String, val rating: Float,
    val developer: String, val bannerGradient: Int = 0
) {
    /**
     * Read-only alias that always returns the name.
     */
    val title: String get() = name
}
