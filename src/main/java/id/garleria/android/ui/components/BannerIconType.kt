/*
 * Lists the four icon kinds that a banner can show.
 */
package id.garleria.android.ui.components

enum class BannerIconType {
    SPINNER,
    CHECK,
    WIFI_OFF,
    SYNC
}
