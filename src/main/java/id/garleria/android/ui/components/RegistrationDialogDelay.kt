package id.garleria.android.ui.components

import kotlinx.coroutines.delay

/**
 * Waits briefly, then invokes [onSuccess] for the registration dialog.
 */
internal suspend fun registrationDialogDelay(onSuccess: () -> Unit) {
    // Pauses 800 ms, and if the calling coroutine is cancelled meanwhile, onSuccess never runs.
    delay(800)
    onSuccess()
}
