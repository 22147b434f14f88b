package id.garleria.android.data.repository

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun runAudioPlaybackProgress(
    startMs: Int,
    realDurationMs: Ref.IntRef,
    playerReady: Ref.BooleanRef,
) {
    var elapsedMs = startMs
    // Polls every 100 ms until the position reaches the duration or playback is stopped elsewhere
    // by clearing isPlaying.
    while (elapsedMs < realDurationMs.element && ChatRepository._audioPlayerState.value.isPlaying) {
        delay(100)
        if (playerReady.element && ChatRepository.activeMediaPlayer != null) {
            // Prefers the player's real position once it is ready; falls back to a 100 ms estimate
            // if the player is null or throws.
            elapsedMs = try {
                ChatRepository.activeMediaPlayer?.currentPosition ?: (elapsedMs + 100)
            } catch (_: Exception) {
                elapsedMs + 100
            }
        } else {
            elapsedMs += 100
        }
        // Clamped to 0..1, so overshoot shows full; e.g. 1500 / 3000 gives 0.5.
        val progress = (elapsedMs.toFloat() / realDurationMs.element.toFloat()).coerceIn(0f, 1f)
        ChatRepository._audioPlayerState.value = ChatRepository._audioPlayerState.value.copy(
            progress = progress,
            currentPositionMs = elapsedMs,
        )
    }

    // Resets and releases only on natural completion; a pause leaves the position as it was.
    if (ChatRepository._audioPlayerState.value.currentPositionMs >= realDurationMs.element) {
        ChatRepository._audioPlayerState.value = ChatRepository._audioPlayerState.value.copy(
            isPlaying = false,
            progress = 0f,
            currentPositionMs = 0,
        )
        try {
            ChatRepository.activeMediaPlayer?.release()
            ChatRepository.activeMediaPlayer = null
        } catch (_: Exception) {
            // Ignore
        }
    }
}
