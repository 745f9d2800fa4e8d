/*
 * Keeps the podcast screen's UI state and sends playback commands to the service interactor. A
 * collector started at construction copies every isPlaying value from the interactor into the
 * state. onAction first records a played podcast's source, title and artist, then makes the
 * interactor call in a main-scope coroutine.
 */
package viewmodel

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import service.PodcastServiceInteractor

data class PlaybackState(val isPlaying: Boolean)
data class PodcastUiState(
    val source: String = "",
    val title: String = "",
    val subtitle: String = "",
    val isPlaying: Boolean = false
)

/** Runs actions on the main thread, where the player lives. */
class PodcastViewModel(private val interactor: PodcastServiceInteractor) {
    private val scope = MainScope()
    private val state = MutableStateFlow(PodcastUiState())

    /**
     * A cold mapping, so each collector of playbackState subscribes to interactor.isPlaying on its
     * own.
     */
    val playbackState: Flow<PlaybackState> = interactor.isPlaying.map { PlaybackState(it) }

    val uiState: StateFlow<PodcastUiState> = state

    init {
        scope.launch { interactor.isPlaying.collect { playing -> state.update { it.copy(isPlaying = playing) } } }
    }

    fun onAction(action: PodcastAction) {
        if (action is PodcastAction.Play) {
            val metadata = action.podcast.toMediaItem().mediaMetadata
            // Set before the launch, so uiState shows the new podcast before the interactor call
            // has run.
            state.update { it.copy(source = action.podcast.audioUrl, title = action.podcast.title, subtitle = "${metadata.artist}") }
        }
        scope.launch {
            when (action) {
                is PodcastAction.Play -> interactor.play(action.podcast)
                PodcastAction.Pause -> interactor.pause()
                PodcastAction.Resume -> interactor.resume()
            }
        }
    }
}
