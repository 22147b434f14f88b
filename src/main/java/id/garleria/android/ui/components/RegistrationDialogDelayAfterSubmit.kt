package id.garleria.android.ui.components

import kotlinx.coroutines.delay

/**
 * Waits briefly after the registration is submitted, then invokes [onSuccess].
 */
internal suspend fun registrationDialogDelayAfterSubmit(onSuccess: () -> Unit) {
    // Pauses 800 ms, and cancelling the calling coroutine during it skips onSuccess entirely.
    delay(800)
    onSuccess()
}
