/*
 * Waits 60 ms, then releases the tone generator, ignoring any exception the release throws.
 */
package id.garleria.android.data.repository

import android.media.ToneGenerator

import kotlinx.coroutines.delay

internal suspend fun playToneAsync(toneGen: ToneGenerator) {
    delay(60)
    try { toneGen.release() } catch (_: Exception) {}
}
