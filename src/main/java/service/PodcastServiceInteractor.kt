/*
 * Controls podcast playback: bind first, then play, pause, resume, and watch isPlaying.
 */
package service

import com.fendator.capacitor.plugin.podcast.Podcast
import kotlinx.coroutines.flow.Flow

interface PodcastServiceInteractor {
    val isPlaying: Flow<Boolean>
    fun bind()
    fun unbind()
    fun play(podcast: Podcast)
    fun pause()
    fun resume()
}
