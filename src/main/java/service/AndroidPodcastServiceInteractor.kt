/*
 * Connects the podcast controls to PodcastService through a local binding. The bound service is
 * kept in a StateFlow. isPlaying switches to the new service's flow each time the service changes,
 * and reads false while none is bound.
 */
package service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.fendator.capacitor.plugin.podcast.Podcast
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/** Binds [PodcastService]; calls made while it is not bound do nothing. */
class AndroidPodcastServiceInteractor(private val context: Context) : PodcastServiceInteractor {
    private val service = MutableStateFlow<PodcastService?>(null)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type leaves the service null.
            service.value = (binder as? PodcastService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service.value = null
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override val isPlaying: Flow<Boolean> = service.flatMapLatest { it?.isPlaying ?: flowOf(false) }

    override fun bind() {
        // BIND_AUTO_CREATE creates the service if needed; the connection sets the service later,
        // asynchronously.
        context.bindService(Intent(context, PodcastService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun unbind() {
        context.unbindService(connection)
        // Cleared here because onServiceDisconnected is not called for an unbind.
        service.value = null
    }

    override fun play(podcast: Podcast) {
        service.value?.play(podcast)
    }

    override fun pause() {
        service.value?.player?.pause()
    }

    override fun resume() {
        service.value?.player?.play()
    }
}
