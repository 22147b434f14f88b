package id.garleria.android.data.repository

import android.content.Context
import android.media.MediaPlayer
import id.garleria.android.R

/**
 * GarleriaSoundPlayer
 * 
 * Manajer efek suara interaktif Garleria: nada signature, ping, dan gentle.
 * Setiap MediaPlayer dilepas otomatis setelah selesai diputar.
 */
object GarleriaSoundPlayer {

    fun playSignatureSound(context: Context) {
        try {
            // create returns null when the resource cannot be prepared, and then nothing plays.
            // Each call makes its own player, so overlapping sounds play together.
            val mp = MediaPlayer.create(context, R.raw.garleria_signature)
            // The listener is set before start so the player is released once playback ends.
            mp?.setOnCompletionListener { it.release() }
            mp?.start()
        } catch (e: Exception) {
            // Silent catch
        }
    }

    fun playPingSound(context: Context) {
        try {
            val mp = MediaPlayer.create(context, R.raw.garleria_ping)
            mp?.setOnCompletionListener { it.release() }
            mp?.start()
        } catch (e: Exception) {
            // Silent catch
        }
    }

    fun playGentleSound(context: Context) {
        try {
            val mp = MediaPlayer.create(context, R.raw.garleria_gentle)
            mp?.setOnCompletionListener { it.release() }
            mp?.start()
        } catch (e: Exception) {
            // Silent catch
        }
    }
}
