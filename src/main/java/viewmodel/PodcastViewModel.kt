package viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import service.PodcastServiceInteractor

data class PlaybackState(val isPlaying: Boolean)
data class PodcastUiState(val source: String = "")

class PodcastViewModel(private val interactor: PodcastServiceInteractor) {
    val playbackState: Flow<PlaybackState> get() = TODO()
    val uiState: StateFlow<PodcastUiState> get() = TODO()
    fun onAction(action: PodcastAction): Unit = TODO()
}
