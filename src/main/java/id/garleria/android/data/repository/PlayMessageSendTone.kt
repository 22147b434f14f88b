package id.garleria.android.data.repository

import android.media.ToneGenerator

import kotlinx.coroutines.delay

/**
 * Releases toneGen after a 60 ms pause; release errors are ignored.
 */
private suspend fun playMessageSendTone(toneGen: ToneGenerator) {
    delay(60)
    try { toneGen.release() } catch (_: Exception) {}
}
