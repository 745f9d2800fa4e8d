/*
 * The three commands the podcast view model accepts: play, pause, resume.
 */
package viewmodel

import com.fendator.capacitor.plugin.podcast.Podcast

sealed interface PodcastAction {
    data class Play(val podcast: Podcast) : PodcastAction
    data object Pause : PodcastAction
    data object Resume : PodcastAction
}
