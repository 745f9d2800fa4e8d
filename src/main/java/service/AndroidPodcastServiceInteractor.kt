package service

import android.content.Context
import com.fendator.capacitor.plugin.podcast.Podcast
import kotlinx.coroutines.flow.Flow

class AndroidPodcastServiceInteractor(private val context: Context) : PodcastServiceInteractor {
    override val isPlaying: Flow<Boolean> get() = TODO()
    override fun bind(): Unit = TODO()
    override fun unbind(): Unit = TODO()
    override fun play(podcast: Podcast): Unit = TODO()
    override fun pause(): Unit = TODO()
}
