package cl.belmevio.app.audio

import android.content.Context
import android.media.MediaPlayer
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Plays one res/raw voice clip at a time; a new clip cuts off the one still playing.
 */
@Singleton
class VoicePlayer @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private var mediaPlayer: MediaPlayer? = null

    fun playSound(rawResId: Int) {
        stop()
        // create() returns null when the clip cannot be prepared; the alert is then skipped.
        val player = MediaPlayer.create(context, rawResId) ?: return
        mediaPlayer = player
        player.setOnCompletionListener {
            it.release()
            if (mediaPlayer === it) mediaPlayer = null
        }
        player.start()
    }

    fun stop() {
        mediaPlayer?.let {
            it.stop()
            it.release()
        }
        mediaPlayer = null
    }
}
