/*
 * Three batik pattern strengths, each pairing a display label with an alpha.
 */
package id.garleria.android.ui.theme

enum class BatikOpacity(val label: String, val alpha: Float) {
    HALUS("Halus & Teduh (4.5%)", 0.045f),
    SEIMBANG("Seimbang (8.5%)", 0.085f),
    TEGAS("Tegas Berkarakter (14%)", 0.14f)
}
