/*
 * Fixed title, subtitle and philosophy text for the jasmine batik theme, held as compile-time
 * constants.
 */
package id.garleria.android.ui.theme

object BatikMelatiPhilosophy {
    const val TITLE = "Batik Kembang Melati"
    const val SUBTITLE = "Puspa Bangsa Nuswantoro"
    const val PHILOSOPHY = "Bunga Melati Putih melambangkan kesucian hati, ketulusan budi, serta keharuman tali silaturahmi antar insan."
}
