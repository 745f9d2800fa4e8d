/*
 * Plays podcasts in a bound service and exposes whether the player is playing. onCreate builds the
 * ExoPlayer and mirrors its isPlaying changes into a StateFlow. play swaps in the podcast's media
 * item, prepares it and starts playback. onDestroy releases the player.
 */
package service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.fendator.capacitor.plugin.podcast.Podcast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Owns the ExoPlayer; its methods must be called on the main thread. */
class PodcastService : Service() {
    lateinit var player: ExoPlayer
    private val playing = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = playing

    inner class LocalBinder : Binder() {
        /**
         * Gives the binder's holder direct access to this service object.
         */
        val service get() = this@PodcastService
    }

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        player.addListener(object : Player.Listener {
            // isPlaying also turns false while buffering or at the end, not only on pause.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing.value = isPlaying
            }
        })
    }

    fun play(podcast: Podcast) {
        player.setMediaItem(podcast.toMediaItem())
        player.prepare()
        player.play()
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
