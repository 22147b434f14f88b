/*
 * Lists the theme choices the app offers, each with an Indonesian title and description for
 * display; SYSTEM follows the device setting.
 */
package id.garleria.android.data.model

enum class AppThemeMode(val title: String, val description: String) {
    SYSTEM(
        title = "Default Sistem",
        description = "Mengikuti setelan tema perangkat"
    ),
    LIGHT(
        title = "Mode Terang",
        description = "Tampilan cerah dan kontras tinggi"
    ),
    DARK(
        title = "Mode Gelap",
        description = "Tampilan gelap yang nyaman untuk mata"
    )
}
