/*
 * Three screenshot protection choices: automatic, always on, or always off.
 */
package id.garleria.android.ui.screens

enum class ScreenshotProtectionMode {
    AUTO,
    ALWAYS_ON,
    ALWAYS_OFF
}
