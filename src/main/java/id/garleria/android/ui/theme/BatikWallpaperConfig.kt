/*
 * Wallpaper settings defaulting to Sogan Klasik palette, balanced opacity, enabled.
 */
package id.garleria.android.ui.theme

data class BatikWallpaperConfig(
    val palette: BatikPalette = BatikPalette.SOGAN_KLASIK,
    val opacity: BatikOpacity = BatikOpacity.SEIMBANG,
    val isEnabled: Boolean = true
)
